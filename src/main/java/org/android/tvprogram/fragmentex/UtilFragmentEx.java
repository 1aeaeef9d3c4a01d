package org.android.tvprogram.fragmentex;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

public final class UtilFragmentEx {
    /**
     * Создание экземпляра &lt;fragment&gt; и установка аргументов с загрузчиком классов фрагмента.
     * @param context - контекст
     * @param clazz - представитель класса &lt;fragment&gt;
     * @param fragmentManager - менеджер
     * @param bundle - аргументы
     * @param <T> - тип &lt;fragment&gt;
     * @return сформированный &lt;fragment&gt;
     */
    public static <T extends Fragment> T instance(@NonNull Context context,
                                                 @NonNull Class<T> clazz,
                                                 @NonNull FragmentManager fragmentManager,
                                                 @Nullable Bundle bundle) {
        // The manager's factory is used so the fragment is created the same way the manager
        // recreates it on restore.
        FragmentFactory factory = fragmentManager.getFragmentFactory();
        Fragment fragment = factory.instantiate(context.getClassLoader(), clazz.getName());
        if (bundle != null) {
            // Lets Parcelable arguments be unparcelled with the fragment's class loader rather
            // than the default one.
            bundle.setClassLoader(fragment.getClass().getClassLoader());
            fragment.setArguments(bundle);
        }

        // Unchecked cast; it holds because the instantiated class name is clazz's own.
        return (T) fragment;
    }
}
