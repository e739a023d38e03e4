/*
 * Lists toll entries by name and, when a row is tapped, opens a dialog holding a WebView that
 * loads that toll's rates link. getView reuses a recycled row through the ViewHolder kept in its
 * tag, sets the name, and attaches a new click listener that captures that row's Tolls item.
 * Inside the dialog, the WebView keeps link navigation in the same view. On a certificate error it
 * shows a second dialog where the user chooses to continue or cancel. The dialog is then sized
 * from the screen, so the context passed to the constructor must be an Activity.
 */
package vallatra.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.http.SslError;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

import java.util.List;

import vallatra.classes.Tolls;

public class TollAdapter extends ArrayAdapter<Tolls>  {
    Context context;
    LayoutInflater inflater;
    /**
     * Read directly by getCount, getItem and getView rather than through the superclass, so this
     * list alone decides which rows exist and what they show.
     */
    List<Tolls> tollList;

    public TollAdapter(Context context, int resourceId,
                       List<Tolls> toolList) {
        super(context, resourceId, toolList);


        this.context = context;
        this.tollList = toolList;


        // Inflater built once from the adapter's context and reused for every new row.
        this.inflater = LayoutInflater.from(this.context);

    }

    /**
     * An empty list yields no rows.
     */
    public int getCount() {
        return this.tollList.size();
    }

    public Tolls getItem(int i) {
        return (Tolls) this.tollList.get(i);
    }

    /**
     * The ID is just the position, so a row's ID changes when items are inserted or removed before
     * it.
     */
    public long getItemId(int i) {
        return (long) i;
    }

    /**
     * Builds or recycles a row, fills in the toll's name and wires a tap on the row to the rates
     * dialog.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Tolls toll = (Tolls) this.tollList.get(position);
        ViewHolder holder;
        if (convertView != null) {
            // A recycled row already carries the holder set in its tag below, so lookup and
            // binding are skipped.
            holder = (ViewHolder) convertView.getTag();
        } else {
            // The parent is passed so layout params resolve, but attachToRoot is false because the
            // ListView attaches the row itself.
            convertView = this.inflater.inflate(R.layout.row_toll,
                    parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        // txtTitle is nullable, so row_toll must contain the tollName view; otherwise this call
        // throws.
        holder.txtTitle.setText(toll.getName());


        // The listener is replaced on every bind, so a recycled row always opens the toll it
        // currently shows, not the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(toll.getName());
                WebView wv = new WebView(context);
                Log.i("","toll link:" + toll.getLinkstoRates());
                wv.getSettings().setJavaScriptEnabled(true);
                // Cached content is used whenever present, even if stale, and the network is used
                // only when nothing is cached.
                wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                wv.setVerticalScrollBarEnabled(false);
                wv.setHorizontalScrollBarEnabled(false);
                wv.getSettings().setUseWideViewPort(false);
                wv.clearView();
                wv.loadUrl(toll.getLinkstoRates());
                wv.requestLayout();

                // Returning true after loading the URL here keeps followed links inside this
                // WebView instead of handing them to another app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    // asks the user whether to continue despite the certificate problem
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        // The error handler stays pending until one of the two buttons below calls
                        // proceed or cancel.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Fallback text for any primary error not matched by the cases below.
                        String message = "SSL Certificate error.";
                        switch (error.getPrimaryError()) {
                            case SslError.SSL_UNTRUSTED:
                                message = "The certificate authority is not trusted.";
                                break;
                            case SslError.SSL_EXPIRED:
                                message = "The certificate has expired.";
                                break;
                            case SslError.SSL_IDMISMATCH:
                                message = "The certificate Hostname mismatch.";
                                break;
                            case SslError.SSL_NOTYETVALID:
                                message = "The certificate is not yet valid.";
                                break;
                        }
                        // Appended in every case; for example, an expired certificate reads "The
                        // certificate has expired. Do you want to continue anyway?".
                        message += " Do you want to continue anyway?";

                        builder.setTitle("SSL Certificate Error");
                        builder.setMessage(message);
                        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        });
                        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });



                WebSettings settings = wv.getSettings();
                // Page text is drawn at 150 percent of its normal size.
                settings.setTextZoom(150); // setting percent for text zoom
                settings.setBuiltInZoomControls(true); // let page display zoom controls

                // The WebView becomes the whole content of the rates dialog.
                alertDialogBuilder.setView(wv);
                alertDialogBuilder.setNegativeButton("Close",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // The context is cast to Activity to reach its display, so a non-Activity context
                // throws ClassCastException here.
                Display display = ((Activity) context).getWindowManager()
                        .getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // Applied after show() so the window already exists. On a 1080 by 1920 screen, the
                // dialog becomes 1060 wide and 960 tall.
                alertDialog.getWindow().setLayout(width-20,height/2);
            }
        });



        return convertView;
    }

    /**
     * Holds the row's title view; it is kept in the row's tag so recycled rows skip the view
     * lookup.
     */
    public class ViewHolder {

        @Nullable
        @Bind(R.id.tollName)
        TextView txtTitle;

        public ViewHolder(View view) {
            // Fills txtTitle through the generated binder; a missing view leaves it null.
            ButterKnife.bind(this, view);
        }
    }
}
