/*
 * Downloads a week of TV listings as XML over HTTP, parses it into a DOM and rebuilds the
 * provider's channel and show tables with one batch of operations. The caller's TripleRunnable
 * hears of each run on the UI thread: onInit before the background work, then onFinal after a
 * successful batch, or onError when there is no feed, a step throws or the task is cancelled.
 * Nothing is written until the whole feed has been turned into operations, so an early return
 * leaves the stored data as it was.
 */
package org.android.tvprogram;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SyncTask extends AsyncTask<Void, Void, Boolean>
{
    private static final String TAG = "AsyncTask";
    private final Context context;
    
    private final TripleRunnable runnable;

    /**
     * Callbacks run on the UI thread by the AsyncTask hooks below: onInit first, then either
     * onFinal or onError.
     */
    public interface TripleRunnable {
        void onInit();

        void onError();

        void onFinal();
    }
    
    public SyncTask(Context context, TripleRunnable runnable) {
        this.context = context;
        this.runnable = runnable;
    }

    /**
     * Makes a blocking OkHttp call and parses the body as XML. A non-2xx status gives null, while
     * network and parse failures reach the caller as exceptions.
     */
    private Document buildXML(String source) throws Exception
    {
        OkHttpClient client = new OkHttpClient();

        // Setting Accept-Encoding by hand means OkHttp no longer unpacks the body itself, which is
        // why the stream is wrapped below.
        Request req = (new Request.Builder())
                .url(source)
                .method("GET", null)
                .header("Accept", "application/xhtml+xml,application/xml")
                .header("Accept-Encoding", "gzip, deflate")
        .build();
        // try-with-resources closes the response only after parse has read the whole stream.
        try (Response resp = client.newCall(req).execute()) {
            if(resp.isSuccessful()) {
                // The body comes as the server's Content-Encoding says: gzip, deflate or plain.
                InputStream body = resp.body().byteStream();
                String encoding = resp.header("Content-Encoding", "");
                if ("gzip".equalsIgnoreCase(encoding)) body = new GZIPInputStream(body);
                else if ("deflate".equalsIgnoreCase(encoding)) body = new InflaterInputStream(body);
                return DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().parse(body);
            }

            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(runnable != null) {
            runnable.onInit();
        }
    }

    @Override
    protected void onCancelled() {
        if(runnable != null) {
            runnable.onError();
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        super.onPostExecute(loaded);
        if(runnable != null) {
            if (loaded) runnable.onFinal();
            else runnable.onError();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A task cancelled before it starts writes nothing and reports false.
        if(isCancelled()) return false;
        
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        try {
            Document dom = buildXML("http://tvprogramma.km.ru/root/informer/xml/all/week/wday");
            if(dom != null)
            {
                // Clear existing channels before inserting the new ones
                ops.add(
                        ContentProviderOperation.newDelete(TvTables.ChannelTable.CHANNELS_CONTENT_URI)
                                    .build()
                );

                // The delete at index 0 also removes the old shows, because TvProvider.delete
                // switches SQLite foreign keys on so the ON DELETE CASCADE on schedules applies.
                NodeList channels =  dom.getElementsByTagName("channel");
                int totalChannels = channels.getLength();

                //Iterate through the channels
                for(int n = 0; n < totalChannels; n ++) {

                    // Cancelling mid-feed returns before applyBatch, so the half-built batch is
                    // dropped.
                    if(isCancelled()) return false;
                    // SYNC CHANNELS
                    Node ch = channels.item(n);
                    NamedNodeMap attrs = ch.getAttributes();

                    // A channel without a name or image attribute throws a NullPointerException
                    // here, and the outer catch ends the whole sync with false.
                    ops.add(
                            ContentProviderOperation.newInsert(TvTables.ChannelTable.CHANNELS_CONTENT_URI)
                                    .withValue(TvTables.ChannelTable.NAME, attrs.getNamedItem("name").getNodeValue())
                                    .withValue(TvTables.ChannelTable.IMAGE,
                                            attrs.getNamedItem("image").getNodeValue())
                                    .build()
                    );

                    // Index of this channel's insert in the batch; its shows back-reference it to
                    // get the new channel row ID. Example: the delete is 0 and the first channel
                    // 1, so its three shows are 2 to 4 and point to 1, and the next channel lands
                    // at 5.
                    int lastIndex = ops.size() - 1;

                    NodeList events = ch.getChildNodes();
                    int totalEvents = events.getLength();

                    for (int m = 0; m < totalEvents; m++) {

                        if(isCancelled()) return false;
                        // SYNC SCHEDULES
                        Node sched = events.item(m);
                        // Whitespace or text between the shows is no show.
                        if (sched.getNodeType() != Node.ELEMENT_NODE) continue;
                        attrs = sched.getAttributes();
                        // This sits outside the inner try, so a missing or non-numeric timestamp
                        // ends the whole sync instead of skipping one show.
                        long time = Long.parseLong(attrs.getNamedItem("timestamp").getNodeValue());
                        String name = null;
                        try {
                            // A show with no child, or whose first child is not text, throws here
                            // and is skipped alone by the catch below.
                            name = ((CharacterData) sched.getFirstChild()).getData();

                            ops.add(
                                    ContentProviderOperation.newInsert(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI)
                                            .withValueBackReference(TvTables.ScheduleTable.CHANNEL_ID, lastIndex)
                                            .withValue(TvTables.ScheduleTable.NAME, name)
                                            .withValue(TvTables.ScheduleTable.TIME, time)
                                            .build()
                            );
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

                // Runs the operations in order; a row the provider can't insert raises
                // SQLException, which the generic catch turns into false.
                cr.applyBatch(TvTables.AUTHORITY, ops);
                // The shows' inserts notify schedules/N only: the channel list hears of them here.
                cr.notifyChange(TvTables.ChannelTable.CHANNELS_CONTENT_URI, null);
                return true;
            }
        }
        catch (IOException ex) {
            Log.e(TAG, "IOException", ex);
        }
        catch (SAXException ex) {
            Log.e(TAG, "SAXException", ex);
        }
        catch (ParseException ex) {
            Log.e(TAG, "ParseException", ex);
        }
        catch (RemoteException ex) {
            Log.e(TAG, "ParseException", ex);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // No feed, or a failed load: the caller hears onError.
        return false;
    }
}
