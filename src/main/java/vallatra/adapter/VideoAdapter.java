/*
 * Binds an array of Video objects to grid cells. getView inflates a cell or reuses a recycled one,
 * caches its child views in a ViewHolder kept as the view's tag, and fills in the title. It then
 * points an IjkVideoView at the video's link, or shows a not-available label when the link is
 * empty. Tapping a cell passes its position to the MapFragment's regroupVideoGrid. The cell count
 * is the array length, and ids and item objects are not exposed.
 */
package vallatra.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;

import vallatra.activity.FullScreenManager;
import vallatra.classes.Video;
import vallatra.fragment.MapFragment;
import vallatra.media.IjkVideoView;

import timber.log.Timber;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Backing array. Its length is the cell count and getView indexes it directly, so it must not
     * be null.
     */
    private final Video[] videos;
    /**
     * Receives the tapped cell's position on every click.
     */
    private MapFragment mapFragment;
    private Activity activity;
    private FullScreenManager fullScreenManager;

    public VideoAdapter(Context context, Video[] videos, MapFragment mapFragment, Activity activity) {

        this.mContext = context;
        this.videos = videos;
        this.mapFragment = mapFragment;
        this.activity = activity;
        fullScreenManager = new FullScreenManager(activity);
    }

    @Override
    public int getCount() {
        return videos.length;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id 0, and getItem returns null, so these calls give no
        // per-cell identity or data object.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {

        // Throws ArrayIndexOutOfBoundsException for a position outside 0 to length-1.
        final Video video = (Video) videos[position];

        GridView mGridView = (GridView) parent;

        View view = contentView;

        // Only a freshly inflated cell gets a new ViewHolder. A recycled cell keeps the holder it
        // got when first inflated, so every cell reaching the getTag line below has one.
        if(view == null) {
            // no recycled view available, inflate the xml
            view = LayoutInflater.from(mContext).inflate(R.layout.linearlayout_video, null);

            IjkVideoView videoView = (IjkVideoView) view.findViewById(R.id.video_view);

            TextView titleTextView = (TextView) view.findViewById(R.id.textview_book_name);

            TextView notAvailableTextView = (TextView) view.findViewById(R.id.noCameraTextView);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageview_favorite);

            ViewHolder viewHolder = new ViewHolder(titleTextView, notAvailableTextView, videoView, imageView);
            // get and attach the viewholder to the layout before ,so that layout can be assigned values
            view.setTag(viewHolder);
        }

        // The holder is read back for both fresh and recycled cells, so the binding steps below
        // run the same way in both cases and overwrite whatever the cell showed for its previous
        // position.
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.nameTextView.setText(video.getvideoName());

        // display stuffs
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int photoWidth = outMetrics.widthPixels;


        int realWidth;
        int realHeight;

        // The Display methods are looked up by reflection, and any exception from the lookup or
        // the call falls back to the DisplayMetrics size. Below API 14 the metrics size is used
        // directly.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            //includes back/home buttons
            try {
                realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            } catch (Exception e) {
                realWidth = outMetrics.widthPixels;
                realHeight =  outMetrics.heightPixels;
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            //includes back/home buttons
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (Exception e) {
                realWidth = outMetrics.widthPixels;
                realHeight =  outMetrics.heightPixels;
            }
        } else {
            realWidth = outMetrics.widthPixels;
            realHeight = outMetrics.heightPixels;
        }

        // The YouTube player is not cached in the holder, so it is looked up on each bind, and
        // both branches below hide it.
        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) view.findViewById(R.id.youtube_player_view);

        // An empty link selects the not-available label, and a non-empty link makes the video view
        // load it. For example, a link of length 0 sets the video view's tag to 0 and a non-empty
        // one sets it to 1, replacing any tag left from the previous position.
        if (video.getLinkToCamera().length() == 0) {
            holder.notAvailableTextView.setVisibility(View.VISIBLE);
            holder.videoView.setTag(0);
            youTubePlayerView.setVisibility(View.GONE);
        } else {
            holder.notAvailableTextView.setVisibility(View.GONE);
            holder.videoView.setTag(1);
            // The path is set on every bind, so a recycled cell switches to the link of the
            // position it now shows.
            holder.videoView.setVideoPath(video.getLinkToCamera());
            youTubePlayerView.setVisibility(View.GONE);
            Timber.d("adapter video link:"+ video.getLinkToCamera());

            // Both listeners only log events.
            holder.videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    Timber.d("mvideo adapter on prepared");
                }
            });

            holder.videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    Timber.d("mvideo on info adapter:"+ what+"extra:"+ extra);
                    // Returns false, reporting the info event as not handled here.
                    return false;
                }
            });

        }
        // A new listener is set on every bind, replacing a recycled view's old one, so the
        // captured position is always the one currently shown.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Timber.d("convert view onclick");
                    mapFragment.regroupVideoGrid(position);
            }
        });


        // Logs the layout params width and height from the inflated XML under an empty tag. These
        // are not measured sizes.
        Log.i("", "mvideo layout width:"+ holder.videoView.getLayoutParams().width+"height:"+holder.videoView.getLayoutParams().height);


        return view;
    }

    /**
     * Caches the four child views found at inflation so that rebinding a recycled cell skips
     * findViewById. It is stored on the cell with setTag.
     */
    private class ViewHolder {
        private final TextView nameTextView;
        private final TextView notAvailableTextView;
        private final IjkVideoView videoView;
        private final ImageView imageViewFavorite;

        public ViewHolder(TextView nameTextView,  TextView notAvailableTextView, IjkVideoView videoView, ImageView imageView) {
            this.nameTextView = nameTextView;
            this.notAvailableTextView = notAvailableTextView;
            this.videoView = videoView;
            this.imageViewFavorite = imageView;
        }
    }
}
