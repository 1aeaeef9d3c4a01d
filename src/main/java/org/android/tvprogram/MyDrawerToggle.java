/*
 * Drawer toggle that also shifts the main content sideways, in step with the side menu as it opens
 * and closes.
 */
package org.android.tvprogram;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * @see ActionBarDrawerToggle - аналоге класса
 * для сдвига окон при боковых меню
 */
public class MyDrawerToggle extends ActionBarDrawerToggle {

    private final View mainContainer, navDrawer;

    public MyDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes, View mainContainer, View navDrawer) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.mainContainer = mainContainer;
        this.navDrawer = navDrawer;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        // The slide offset runs from 0 to 1, so a 300 px drawer half open shifts the content by
        // 150 px, and the content returns to 0 when the drawer closes.
        mainContainer.setTranslationX(slideOffset * navDrawer.getWidth());
    }
	
}
