/*
 * Shows map download progress driven by status broadcasts on the event bus while the view is
 * attached. For a PAUSED or DOWNLOADING status, each intent updates the stored map info, the
 * title, the progress fraction, the description and a play or pause icon, and any other status
 * hides the view. The action button added beside the line toggles the download through
 * NavigationManager: resume when the last status was paused, pause otherwise.
 */
package com.valnovo.mobileclient.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.utils.ThemeResources;

public class MapDownloadProgress extends LineProgressView implements View.OnClickListener {

    private ImageView actionButton;
    /**
     * Taken from the last intent and passed back unchanged to NavigationManager.
     */
    private String mapInfo;
    /**
     * Mirrors the last broadcast status and picks the click action.
     */
    private boolean paused;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String downloadStatus = intent.getStringExtra("DOWNLOAD_STATUS");
            // Overwritten by every intent, including ones that hide the view.
            mapInfo = intent.getStringExtra("MAP_INFO");

            switch (downloadStatus) {
                case "PAUSED":
                    // The icon shows what a click will do: play while paused, pause while
                    // downloading.
                    actionButton.setImageResource(R.drawable.ic_play);
                    setCurrentState(intent);

                    paused = true;
                    break;
                case "DOWNLOADING":
                    actionButton.setImageResource(R.drawable.ic_pause);
                    setCurrentState(intent);

                    paused = false;
                    break;
                default:
                    setVisibility(GONE);
            }
        }
    };

    public MapDownloadProgress(Context context) {
        super(context);

        initButton(context);
    }

    public MapDownloadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        initButton(context);
    }

    public MapDownloadProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initButton(context);
    }

    private void initButton(Context context) {
        // The guard keeps the button from being added more than once.
        if (actionButton == null) {
            actionButton = new ImageView(context);
            actionButton.setImageResource(R.drawable.ic_play);
            actionButton.setColorFilter(ThemeResources.getThemeColor(context, R.attr.icon_color));
            actionButton.setOnClickListener(this);

            addHorizontalView(actionButton);
        }
    }

    private void setCurrentState(Intent intent) {
        String downloadStatus = intent.getStringExtra("DOWNLOAD_STATUS");
        String mapName = intent.getStringExtra("MAP_NAME");
        final int percent = intent.getIntExtra("DOWNLOAD_PROGRESS", 0);

        setVisibility(VISIBLE);
        setTitle(getContext().getString(R.string.downloading_map_title, mapName));
        // Percent 0..100 becomes a fraction, e.g. 45 gives 0.45.
        setProgress(percent / 100d);

        // At 0% the button is INVISIBLE, keeping its space, and no percentage is shown; otherwise
        // " 45%" is appended after the status.
        if (percent == 0) {
            actionButton.setVisibility(INVISIBLE);
            setDescription(getContext().getString(R.string.downloading_map_status, downloadStatus, ""));
        } else {
            actionButton.setVisibility(VISIBLE);
            setDescription(getContext().getString(R.string.downloading_map_status, downloadStatus, " " + percent + "%"));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(downloadReceiver, "CURRENT_MAP_DOWNLOAD_STATUS");
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregister(downloadReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a broadcast has delivered map info.
        if (mapInfo == null) {
            return;
        }

        if (paused) {
            NavigationManager.getInstance().resumeMapDownload(mapInfo);
        } else {
            NavigationManager.getInstance().pauseMapDownload(mapInfo);
        }
    }
}
