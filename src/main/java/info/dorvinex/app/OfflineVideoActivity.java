/*
 * Builds its screen in code and starts playback at once: a black frame holds a VideoView that
 * fills it and, above it at the top, a white label with the title. The uri extra is handed to the
 * VideoView as a parsed Uri, and a MediaController anchored to the video gives pause and seeking.
 */
package info.dorvinex.app;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/** Plays a saved download full screen, with playback controls and its title. Extras: uri, title. */
public class OfflineVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        // The title goes on the activity as well as on the label; getTitle is what a caller
        // checking the screen reads.
        setTitle(title);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VideoView video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView label = new TextView(this);
        label.setText(title);
        label.setTextColor(Color.WHITE);
        label.setPadding(32, 32, 32, 32);
        root.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        MediaController controls = new MediaController(this);
        controls.setAnchorView(video);
        video.setMediaController(controls);
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
        video.start();
    }
}
