/*
 * Shows a list of the audio tracks found in the pages of an attached paged document control, and
 * plays them one at a time with a single MediaPlayer. Attaching a control rebuilds the track list.
 * It walks the pages through a reflected entryForPageNumber call and turns each audio enclosure
 * into a Dictionary. The inner adapter draws each row from that shared list and from the
 * trackNumber, playing and colour fields. Tapping a row or a button calls setTrackNumber, which
 * resets the player and prepares it asynchronously; the prepared, completion and error listeners
 * then drive playback and auto-advance. Changes to "playing" are published to observers, and
 * release frees the player and stops page observation.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A RelativeLayout with prev, play and next buttons across the top and the track list below them.
 * It acts as an Observable for its own "playing" key, and watches the attached control's
 * "pageNumber".
 */
public class SoundPlayerControl extends RelativeLayout implements Observable {
    /**
     * Sentinel for "no colour configured"; colour fields holding it are skipped by isValidColor,
     * so the default colour is used instead.
     */
    private static int NOCOLOR = PPColorUtils.NO_COLOR;
    /**
     * Display density shared by all instances; 0 means it has not been read yet, and
     * screenDensity() fills it on first use.
     */
    private static float screenDensity = 0.0F;
    /**
     * Tags for the views built here. The play button also uses playButtonTag as its view id, so
     * that the BELOW, LEFT_OF and RIGHT_OF layout rules can refer to it.
     */
    public static final int titleLabelTag = 1;
    public static final int artistLabelTag = 2;
    public static final int thumbImageTag = 3;
    public static final int playbackImageTag = 4;
    public static final int prevButtonTag = 5;
    public static final int playButtonTag = 6;
    public static final int nextButtonTag = 7;
    public static final int timerLabelTag = 8;
    public static final int scrubberTag = 9;
    /**
     * Lower bound in pixels for a row's height; it stays 0 unless set, so rows are sized from the
     * label metrics alone.
     */
    protected int minRowHeight;
    /**
     * Template labels that are never added to the view. Each row copies their style through
     * createLabelFromTemplate, and their font metrics set the row height.
     */
    protected Label titleLabel;
    protected Label artistLabel;
    /**
     * Index into tracklist of the selected track; -1 until a track is chosen.
     */
    protected int trackNumber;
    protected boolean playing;
    /**
     * Set true in initControl; playbackDidFinish advances to the next index only while it is true.
     */
    protected boolean shouldAutoPlayNextTrack;
    protected boolean showThumbnails;
    /**
     * Mirrors the view's background so rows that are neither selected nor on the active page get
     * the same colour.
     */
    protected int backgroundColor;
    protected int selectedBackgroundColor;
    protected int activePageTextColor;
    protected int activePageBackgroundColor;
    protected int iconColor;
    protected int playingAnimationColor;
    /**
     * Frames for the looping "now playing" icon. While null, a row gets an icon only if its track
     * is locked.
     */
    protected Bitmap[] playbackImages;
    /**
     * True when at least one track has an icon URL; it is recomputed by refreshTracklist and gates
     * the thumbnail column.
     */
    private boolean hasThumbnails;
    /**
     * One Dictionary per audio enclosure, in page order. Keys are title, artist, icon, href,
     * pageNumber, trackNumber, locked and, after a failure, error; "trackNumber" equals the list
     * index.
     */
    private ArrayList<Dictionary> tracklist;
    /**
     * Created on first use and keyed by icon URL string, holding decoded thumbnails so rows
     * redrawn later reuse them.
     */
    private Dictionary thumbnailCache;
    private PagedDocControl attachedControl;
    private MediaPlayer mediaPlayer;
    private Label timerLabel;
    private SeekBar scrubber;
    private ImageButton prevButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ListView trackListView;
    /**
     * True only from onPrepared until the next reset in setTrackNumber; while false, a toggle
     * reloads the track instead of calling start or pause.
     */
    private boolean mediaPlayerReady;
    private TrackPermissionsProvider permissionsProvider;
    /**
     * Reflected entryForPageNumber method and the data source it was looked up on, so the lookup
     * repeats only when the data source changes.
     */
    private Method cachedEntryForPageNumber = null;
    private DocumentDataSource cachedReflectionDataSource = null;


    /**
     * Adapter over the outer control's tracklist. getView builds a new row on every call and never
     * reuses convertView, so each notifyDataSetChanged redraws rows with the current selection,
     * page and playing state.
     */
    class TracklistAdapter extends BaseAdapter {
        private SoundPlayerControl playerControl;
        
        public TracklistAdapter(SoundPlayerControl playerControl) {
            super();
            this.playerControl = playerControl;
        }
        
        public int getCount() { 
            return this.playerControl.tracklist.size();
        }
        
        public Object getItem(int position) {
            return this.playerControl.tracklist.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Height is line height times the maximum line count, with 0 lines treated as 1, plus the
         * font's extra room above the ascent and below the descent. For example, line height 20,
         * one line, top -21, ascent -18, descent 5 and bottom 6 give 20 + 3 + 1 = 24.
         */
        private int computeLabelHeight(Label label) {
            int lines = label.getMaxLines();
            if (lines == 0) {
                lines = 1;
            }
            
            Paint.FontMetricsInt fontMetrics = label.getPaint().getFontMetricsInt();
            int padding = (fontMetrics.ascent - fontMetrics.top) + (fontMetrics.bottom - fontMetrics.descent);  
            return (int)Math.ceil((double)(label.getLineHeight() * lines) + padding);
        }

        /**
         * Both label heights plus 12 pixels of spacing, raised to minRowHeight if that is larger:
         * 24 + 20 + 12 = 56, while a minRowHeight of 60 gives 60.
         */
        private int computeCellHeight() {
            int titleHeight = computeLabelHeight(SoundPlayerControl.this.titleLabel);
            int artistHeight = computeLabelHeight(SoundPlayerControl.this.artistLabel);
            return Math.max(SoundPlayerControl.this.minRowHeight, titleHeight + artistHeight + 12);
        }
        
        /**
         * Lays out an optional square thumbnail on the left, the title near the top, the artist
         * pinned to the bottom, and a status icon on the right, all sized from cellHeight.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Create an overall cell layout so we can handle highlighting etc.
            int iconSize;
            int cellHeight = computeCellHeight();
            RelativeLayout cell = new RelativeLayout(parent.getContext());
            AbsListView.LayoutParams cellParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight);
            cell.setLayoutParams(cellParams);
            
            Dictionary track = SoundPlayerControl.this.tracklist.get(position);
            
            boolean onActivePage;
            // The boxed page number is unboxed against the int, so this compares values, not
            // references.
            if((Integer)track.objectForKey("pageNumber") == SoundPlayerControl.this.attachedControl.pageNumber()) {
                onActivePage = true;
            } else {
                onActivePage = false;
            }
            
            boolean onSelectedPage;
            if(position == SoundPlayerControl.this.trackNumber) {
                onSelectedPage = true;
            } else {
                onSelectedPage = false;
            }
            
            // A selected row takes selectedBackgroundColor and otherwise a row on the current page
            // takes activePageBackgroundColor, each only if it is set; the control's background is
            // the fallback.
            int cellBackgroundColor = SoundPlayerControl.this.backgroundColor;
            if(onSelectedPage) {
                if(SoundPlayerControl.isValidColor(SoundPlayerControl.this.selectedBackgroundColor)) {
                    cellBackgroundColor = SoundPlayerControl.this.selectedBackgroundColor;
                }
            } else if(onActivePage) {
                if(SoundPlayerControl.isValidColor(SoundPlayerControl.this.activePageBackgroundColor)) {
                    cellBackgroundColor = SoundPlayerControl.this.activePageBackgroundColor;
                }
            }
            cell.setBackgroundColor(cellBackgroundColor);
            
            // Now we compute the x offset and add a thumbnail image view if necessary
            int x = 0;
            // The column is reserved on every row once any track has an icon, so the text lines
            // up; a track without an icon gets a null bitmap and an empty square.
            if(SoundPlayerControl.this.hasThumbnails && SoundPlayerControl.this.showThumbnails) {
                ImageView thumbnailView = new ImageView(SoundPlayerControl.this.getContext());
                thumbnailView.setImageBitmap(SoundPlayerControl.this.imageForTrack(track));
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnailView.setTag(Integer.valueOf(thumbImageTag));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cellHeight, cellHeight);
                
                lp.setMargins(x, 0, 0, 0);
                cell.addView(thumbnailView, lp);
                // Pushes the text right by the square thumbnail plus a gap of one sixth of it,
                // e.g. cellHeight 60 gives x = 70.
                x += (int)(cellHeight / 6.0F) + cellHeight;
            }
            
            
            int titleHeight = computeLabelHeight(SoundPlayerControl.this.titleLabel);
            int artistHeight = computeLabelHeight(SoundPlayerControl.this.artistLabel);
            // Spare height is split in thirds, one above the title and one below the artist; for
            // example (60 - (24 + 20)) / 3 = 5.
            int vMargin = (cellHeight - (titleHeight + artistHeight)) / 3;
    
            // Now we add the title label
            Label cellTitleLabel = SoundPlayerControl.this.createLabelFromTemplate(SoundPlayerControl.this.titleLabel);
            cellTitleLabel.setTag(titleLabelTag);
            cellTitleLabel.setText((String)track.objectForKey("title"));
            if(onActivePage && SoundPlayerControl.isValidColor(SoundPlayerControl.this.activePageTextColor)) {
                cellTitleLabel.setTextColor(SoundPlayerControl.this.activePageTextColor);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
                        
            // The right margin reuses x, so the text is inset by the same amount on both sides.
            lp.setMargins(x, vMargin, x, 0);
            cell.addView(cellTitleLabel, lp);
            
            // Now the artist label
            Label cellArtistLabel = SoundPlayerControl.this.createLabelFromTemplate(SoundPlayerControl.this.artistLabel);
            cellArtistLabel.setTag(artistLabelTag);
            cellArtistLabel.setText((String)track.objectForKey("artist"));
            if(onActivePage && SoundPlayerControl.isValidColor(SoundPlayerControl.this.activePageTextColor)) {
                cellArtistLabel.setTextColor(SoundPlayerControl.this.activePageTextColor);
            } 
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, artistHeight);
            
            // An extra eighth of the artist height lifts the artist line slightly; an artist
            // height of 20 with vMargin 5 gives a bottom margin of 7.
            lp.setMargins(x, 0, x, vMargin + artistHeight / 8);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cell.addView(cellArtistLabel, lp);
            
            // refreshTracklist sets "locked" on every track, so this cast always finds a value for
            // tracks built there.
            boolean isLocked = ((Boolean)track.objectForKey("locked")).booleanValue();
            
            // And finally the playing/error/lock icon
            String error = (String) track.objectForKey("error");
            // The icon is half the row height, centred vertically and inset from the right edge by
            // half its size; a 60-pixel row gives a 30-pixel icon with margins of 15.
            if(SoundPlayerControl.this.playbackImages != null || isLocked) {
                iconSize = cellHeight / 2;
                ImageView playbackIconView = new ImageView(SoundPlayerControl.this.getContext());
                playbackIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                playbackIconView.setTag(Integer.valueOf(playbackImageTag));
                lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
                lp.setMargins(0, (cellHeight - iconSize) / 2, iconSize / 2, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                cell.addView(playbackIconView, lp);
                
                // Precedence is error, then locked, then the playing animation.
                if(error != null) {
                    playbackIconView.setImageResource(R.drawable.error);
                } else {
                    if(isLocked) {
                        playbackIconView.setImageResource(R.drawable.locked);
                    } else {
                        // The animated icon is added to every unlocked, error-free row, but only
                        // the current track's row shows it, and only while playing.
                        playbackIconView.setVisibility((SoundPlayerControl.this.playing && position == SoundPlayerControl.this.trackNumber)?View.VISIBLE:View.INVISIBLE);
                    
                        // looping "now playing" animation
                        AnimationDrawable animationDrawable = new AnimationDrawable();
                        animationDrawable.setOneShot(false);
                        // The colour's alpha goes to the drawable and its opaque RGB to the colour
                        // filter, so both tint and transparency apply.
                        if(playingAnimationColor != SoundPlayerControl.NOCOLOR) {
                            animationDrawable.setAlpha(Color.alpha(playingAnimationColor));
                            int c = Color.argb(255, Color.red(playingAnimationColor), Color.green(playingAnimationColor), Color.blue(playingAnimationColor));
                            animationDrawable.setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
                        }
                        // Each frame lasts 33 ms; with the 14 default frames, one loop takes 462
                        // ms.
                        for(Bitmap b: SoundPlayerControl.this.playbackImages) {
                            animationDrawable.addFrame(new BitmapDrawable(b), 33);
                        }
                        playbackIconView.setBackgroundDrawable(animationDrawable);
                        final ImageView view = playbackIconView;
                        // start() is posted to the control's queue so it runs after the row has
                        // been handed back to the list, not while the new view is still detached.
                        Runnable run = new Runnable() {
                              @Override
                              public void run() {
                                  ((AnimationDrawable) view.getBackground()).start();
                              } 
                        };
                        SoundPlayerControl.this.post(run);
                    }
                }
            }
            return cell;
        }
        
        /**
         * Ids are the positions themselves, as getItemId returns.
         */
        public boolean hasStableIds() {
           return true;
        }
    }



    /**
     * All three constructors differ only in the superclass call and then run the same initControl
     * setup.
     */
    public SoundPlayerControl(Context context) {
        super(context);
        initControl();
    }

    public SoundPlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public SoundPlayerControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Sets defaults, then builds the template labels, the player and its listeners, then the
     * buttons and then the list. The buttons must exist before setIconColor or updateButtons is
     * called, and the list is laid out below the play button's id. The animation frames are
     * decoded from SoundPlayerAnimationImages once per instance.
     */
    protected void initControl() {
        // default colours
        this.iconColor = NOCOLOR;
        this.backgroundColor = 0xFFFFFFFF;
        this.selectedBackgroundColor = NOCOLOR;
        this.activePageTextColor = NOCOLOR;
        this.activePageBackgroundColor = Color.argb(255, 248, 237, 196);
        this.playingAnimationColor = NOCOLOR;
        
        // Top padding of 8 dp.
        setPadding(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, this.getResources().getDisplayMetrics()), 0, 0);
        // The 8 dp top padding set just above is converted to pixels, for example 16 pixels at
        // density 2.
        this.shouldAutoPlayNextTrack = true;
        // -1 means nothing is selected; the play button then starts from track 0.
        this.trackNumber = -1;
        this.tracklist = new ArrayList<Dictionary>();
        this.showThumbnails = true;
        
        // set up the player images
        this.playbackImages = new Bitmap[]{BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_01.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_02.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_03.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_04.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_05.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_06.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_07.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_08.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_09.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_10.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_11.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_12.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_13.image), BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_14.image)};
        
        // add in the default labels
        this.titleLabel = new Label(this.getContext());
        this.titleLabel.setBackgroundDrawable(null);
        this.titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        this.titleLabel.setMaxLines(1);
        // Font sizes are scaled by display density, so the 16 here becomes 32 at density 2.
        this.titleLabel.setFont(new Font(Typeface.DEFAULT, 16.0F * screenDensity()));
        this.titleLabel.setTextColor(Color.BLACK);
        
        this.artistLabel = new Label(this.getContext());
        this.artistLabel.setBackgroundDrawable(null);
        this.artistLabel.setEllipsize(TextUtils.TruncateAt.END);
        this.artistLabel.setMaxLines(1);
        this.artistLabel.setFont(new Font(Typeface.DEFAULT, 13.0F * screenDensity()));
        this.artistLabel.setTextColor(0xFFCCCCCC);
        
        // set up the media player
        this.mediaPlayer = new MediaPlayer();
        // Playback is marked stopped before playbackDidFinish, so the auto-advance sees a stopped
        // player and the finished row loses its animation.
        MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                SoundPlayerControl.this.setPlaying(false);
                SoundPlayerControl.this.playbackDidFinish();
            }
        };
        this.mediaPlayer.setOnCompletionListener(onCompletionListener);
        // handleError always returns true, telling MediaPlayer the error is handled, so the
        // completion listener does not fire as well and advance a second time.
        MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return SoundPlayerControl.this.handleError("Could not play track.");
            }
        };
        this.mediaPlayer.setOnErrorListener(onErrorListener);
        // This is where a prepareAsync started in setTrackNumber ends; playback begins here
        // without another tap.
        MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                SoundPlayerControl.this.mediaPlayerReady = true;
                SoundPlayerControl.this.mediaPlayer.start();
                SoundPlayerControl.this.setPlaying(true);
            }
        };
        this.mediaPlayer.setOnPreparedListener(onPreparedListener);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        // allocate up the media player view
        this.createMediaPlayerView();
        // The list fills the space below the play button, found through the BELOW rule on
        // playButtonTag.
        this.trackListView = new ListView(this.getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, SoundPlayerControl.playButtonTag);
        this.addView(this.trackListView, lp);
        this.trackListView.setAdapter(new TracklistAdapter(this));
        this.trackListView.setBackgroundDrawable(null);
        this.trackListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping the current row toggles play or pause; tapping any other row selects it, which
        // starts loading it.
        this.trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
               if (index >= 0 && index < SoundPlayerControl.this.tracklist.size()) {
                   if(SoundPlayerControl.this.trackNumber == index) {
                       SoundPlayerControl.this.toggleCurrentTrackPlayback();
                   } else {
                       SoundPlayerControl.this.setTrackNumber(index);
                   }
               }
           } 
        });
        // A one-pixel light grey divider goes between rows.
        this.trackListView.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
        this.trackListView.setDividerHeight(1);
        // This goes through the overridden setBackgroundColor so the field and the view agree.
        this.setBackgroundColor(this.backgroundColor);
    }
    
    /**
     * Stores the message on the current track so its row shows the error icon, marks playback
     * stopped, then moves on as if playback had ended. This lets one bad track skip to the next
     * when auto-advance is on. The row is redrawn here only if playback was running.
     */
    private boolean handleError(String error) {
        // AdapterView returns null for a negative position, so with trackNumber -1 no error is
        // recorded, but the stop and advance still run.
        Dictionary track = (Dictionary) this.trackListView.getItemAtPosition(this.trackNumber);
        if(track != null) {
            track.setObject(error, "error");
        }
        this.setPlaying(false);
        this.playbackDidFinish();
        
        return true;
    }
    
    /**
     * Called when a track opens or starts playing, so a track that failed before can lose its
     * error icon once a retry works.
     */
    private void clearError() {
        Dictionary track = (Dictionary) this.trackListView.getItemAtPosition(this.trackNumber);
        if(track != null) {
            track.removeObjectForKey("error");
        }
    }
    
    /**
     * Pauses or resumes a prepared player; otherwise it reloads the current track.
     */
    private void toggleCurrentTrackPlayback() {
        boolean trackHasError = false;
        // The bounds check keeps trackNumber -1 from being used as a list index.
        if(this.trackNumber >= 0 && this.trackNumber < this.tracklist.size()) {
            if(this.tracklist.get(this.trackNumber).objectForKey("error") != null) {
                trackHasError = true;
            } else {
                trackHasError = false;
            }
        }
        
        // trackNumber is reset to -1 so that setTrackNumber's "same track" check passes and the
        // source is opened again.
        if(!this.mediaPlayerReady || trackHasError) {
            // force setTrackNumber to reload the current track
            int currentTrackNumber = this.trackNumber;
            this.trackNumber = -1;
            this.setTrackNumber(currentTrackNumber);
            return;
        }
        
        // Valid only because mediaPlayerReady guarantees a prepared player here.
        if(this.playing) {
            this.mediaPlayer.pause();
            this.setPlaying(false);
        } else {
            this.mediaPlayer.start();
            this.setPlaying(true);
        }
    }

    /**
     * setAttachedControl rebuilds the list only when the control changes, so the second refresh
     * covers re-attaching the same control.
     */
    public void initWithPageControl(PagedDocControl pagedDocControl) {
        this.setAttachedControl(pagedDocControl);
        this.refreshTracklist();
    }

    /**
     * On a page change, rows are redrawn so the active-page colours move, then the list scrolls to
     * the new page's first track. Tracks are stored in page order, so the first match has the
     * lowest index, and its "trackNumber" is also its list position.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if(keyPath.equals("pageNumber")) {
            ((BaseAdapter)this.trackListView.getAdapter()).notifyDataSetChanged();
            int firstTrackForPageNumber = -1;

            int pageNumber = this.attachedControl.pageNumber();
            Iterator<Dictionary> i = this.tracklist.iterator();

            while(i.hasNext()) {
                Dictionary track = i.next();
                if(pageNumber == ((Integer)track.objectForKey("pageNumber")).intValue()) {
                    firstTrackForPageNumber = ((Integer)track.objectForKey("trackNumber")).intValue();
                    break;
                }
            }

            if(firstTrackForPageNumber != -1) {
                this.trackListView.smoothScrollToPosition(firstTrackForPageNumber);
            }
        }
    }

    /**
     * Rebuilding recomputes every track's "locked" flag against the new provider; null unlocks all
     * tracks.
     */
    public void setPermissionsProvider(TrackPermissionsProvider permissionsProvider) {
        this.permissionsProvider = permissionsProvider;
        this.refreshTracklist();
    }

    /**
     * Takes effect only on the next redraw; nothing is redrawn here.
     */
    public void setMinRowHeight(int newMinRowHeight) {
        this.minRowHeight = newMinRowHeight;
    }

    /**
     * Overridden so rows reuse the same colour through the backgroundColor field.
     */
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        this.backgroundColor = backgroundColor;
    }

    /**
     * Swaps the page observer over to the new control. The list is rebuilt before observation
     * starts. With null the list is left empty.
     */
    public void setAttachedControl(PagedDocControl attachedControl) {
        if(this.attachedControl != attachedControl) {
            if(this.attachedControl != null) {
                this.attachedControl.removeObserver(this, "pageNumber");
            }

            this.attachedControl = attachedControl;
            this.refreshTracklist();
            if(attachedControl != null) {
                attachedControl.addObserver(this, "pageNumber", 1, null);
            }
        }

    }

    /**
     * This and the other colour setters below only store the value; rows pick it up on their next
     * redraw.
     */
    public void setSelectedBackgroundColor(int selectedBackgroundColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    /**
     * Alpha is dropped, so the buttons get an opaque SRC_ATOP tint of the colour's RGB.
     */
    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        int c = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        this.playButton.setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
        this.nextButton.setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
        this.prevButton.setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
    }

    public void setActivePageTextColor(int activePageTextColor) {
        this.activePageTextColor = activePageTextColor;
    }

    public void setActivePageBackgroundColor(int activePageBackgroundColor) {
        this.activePageBackgroundColor = activePageBackgroundColor;
    }

    /**
     * Passing null turns off the playing animation icon for unlocked rows.
     */
    public void setPlaybackImages(Bitmap[] playbackImages) {
        this.playbackImages = playbackImages;
    }

    public void setPlayingAnimationColor(int playingAnimationColor) {
        this.playingAnimationColor = playingAnimationColor;
    }

    public Label titleLabel() {
        return this.titleLabel;
    }

    public Label artistLabel() {
        return this.artistLabel;
    }

    public boolean hasTracks() {
        return !this.tracklist.isEmpty();
    }

    /**
     * Linear scan that stops at the first track on the given page; an empty list gives false.
     */
    public boolean pageNumberHasTracks(int pageNumber) {
        Iterator<Dictionary> i = this.tracklist.iterator();

        Dictionary track;
        do {
            if(!i.hasNext()) {
                return false;
            }

            track = i.next();
        } while(pageNumber != ((Integer)track.objectForKey("pageNumber")).intValue());

        return true;
    }

    /**
     * Rows are redrawn only when the value actually changes.
     */
    public void setShowThumbnails(boolean newShowThumbnails) {
        if(this.showThumbnails != newShowThumbnails) {
            this.showThumbnails = newShowThumbnails;
            this.redrawTracklist();
        }
    }

    public boolean showThumbnails() {
        return this.showThumbnails;
    }

    /**
     * Does nothing when the value is unchanged, so observers get one will/did pair per real
     * change. Starting playback clears the current track's error, and the play button's icon is
     * updated after the observers have been told.
     */
    public void setPlaying(boolean newPlaying) {
        if(newPlaying != this.playing) {
            this.willChangeValueForKey("playing");
            this.playing = newPlaying;
            if(this.playing) {
                this.clearError();
            }

            this.redrawTracklist();
            this.didChangeValueForKey("playing");
            this.updateButtons();
        }
    }

    public boolean playing() {
        return this.playing;
    }

    /**
     * Ignores the call when there are no tracks, when the index is out of range, or when it equals
     * the current index. A locked track is selected and the player reset, but no source is set, so
     * nothing plays.
     */
    public void setTrackNumber(int newTrackNumber) {
        boolean shouldBeginPlaying = true;
        if(this.hasTracks()) {
            if(newTrackNumber != this.trackNumber) {
                if(newTrackNumber >= 0 && newTrackNumber < this.tracklist.size()) {
                    URL contentURL = (URL)this.tracklist.get(newTrackNumber).objectForKey("href");                   
                    Uri contentUri = Uri.parse(contentURL.toString());
                    // The player is stopped and reset before a new source is set, and
                    // mediaPlayerReady stays false until onPrepared runs.
                    this.setPlaying(false);
                    this.mediaPlayerReady = false;
                    this.mediaPlayer.reset();
                    
                    // Older Android versions read the file through a descriptor,
                    // newer ones take the content URI directly.
                    if(!((Boolean)this.tracklist.get(newTrackNumber).objectForKey("locked")).booleanValue()) {
                        try {
                            // Below Jelly Bean the file at the URL's path is passed as a
                            // descriptor; the stream is closed right after setDataSource returns.
                            // Newer releases pass the content URI with the context.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                FileInputStream inputStream = new FileInputStream(contentURL.getPath());
                                try {
                                    this.mediaPlayer.setDataSource(inputStream.getFD());
                                } finally {
                                    inputStream.close();
                                }
                            } else {
                                this.mediaPlayer.setDataSource(this.getContext(), contentUri);
                            }
                            // Returns at once; playback starts in the prepared listener.
                            this.mediaPlayer.prepareAsync();                            
                        } catch (IOException ioEx) {
                            // Only an IOException from opening the source marks the track as
                            // failed here; later failures arrive through the error listener.
                            shouldBeginPlaying = false;
                        }
                    }
                    // trackNumber is set before handleError so the error lands on the new track.
                    // handleError then advances, so a run of tracks that cannot be opened is
                    // walked through one after another.
                    this.trackNumber = newTrackNumber;
                    // Keeps the list's single-choice highlight in step with trackNumber.
                    this.trackListView.setItemChecked(this.trackNumber, true);                    
                    if (!shouldBeginPlaying) {
                        this.handleError("Track could not be opened.");
                    } else {
                        this.clearError();
                    }
                }

            }
        }
    }

    public int trackNumber() {
        return this.trackNumber;
    }

    /**
     * Advances one index if auto-play is on; unlike the next button it stops after the last track
     * instead of wrapping.
     */
    private void playbackDidFinish() {
        if(this.shouldAutoPlayNextTrack) {
            int nextTrackNumber = this.trackNumber + 1;
            if(nextTrackNumber < this.tracklist.size())
                this.setTrackNumber(nextTrackNumber);
        }
    }

    /**
     * Rebuilds tracks from scratch by walking the pages in order, so list index, "trackNumber" and
     * page order always agree. Without an attached control, or if its data source lacks
     * entryForPageNumber, the list is left empty and the buttons and rows are not refreshed.
     */
    public void refreshTracklist() {
        // hasThumbnails is reset with the list so it only reflects tracks found in this pass.
        this.tracklist.clear();
        this.hasThumbnails = false;
        
        // Fetch the data source from the attached control
        DocumentDataSource ds = this.attachedControl != null ? this.attachedControl.dataSource() : null;
        if (!supportsEntryForPageNumber(ds)) {
            return;  // exit: invalid data source
        }

        AtomFeed feed = null;
        int trackCount = 0;

        // Iterate through looking for audio
        for (int pageNumber = 0; pageNumber < ds.numberOfPages(); pageNumber++) {
            AtomEntry entry = entryForPageNumber(ds, pageNumber);
            if (entry == null) {
                break;  // exit: no more pages
            }

            // The feed comes from the first entry only, and its base URL resolves the relative
            // href and icon of every track.
            if (feed == null) {
                feed = feedForAtomEntry(entry);
            }

            Iterator i;
            // Only link elements with rel="enclosure" are considered, and only those whose type
            // starts with "audio/" become tracks.
            ArrayList enclosures = entry.attributesForNodeFromQuery("atom:link[@rel='enclosure']");
            if (enclosures != null) {
                i = enclosures.iterator();

                while(i.hasNext()) {
                    Dictionary enclosure = (Dictionary)i.next();
                    String type = (String)enclosure.objectForKey("type");
                    if(type != null && type.startsWith("audio/")) {
                        Dictionary track = new Dictionary();

                        String title = (String)enclosure.objectForKey("title");
                        String artist = (String)enclosure.objectForKey("dcterms:creator");
                        String iconStr = (String)enclosure.objectForKey("icon");
                        URL iconUrl = null;
                        if(iconStr != null) {
                            iconUrl = URLUtils.URLWithString(iconStr, feed.baseURL());
                        }

                        String trackStr = (String)enclosure.objectForKey("href");
                        URL trackUrl = null;
                        if(trackStr != null) {
                            trackUrl = URLUtils.URLWithString(trackStr, feed.baseURL());
                        }

                        if(title != null) {
                            track.setObject(title, "title");
                        }

                        if(artist != null) {
                            track.setObject(artist, "artist");
                        }

                        if(iconUrl != null) {
                            track.setObject(iconUrl, "icon");
                        }

                        if(trackUrl != null) {
                            track.setObject(trackUrl, "href");
                        }

                        // pageNumber links the track back to its page for highlighting and
                        // scrolling, and trackCount gives its list index.
                        track.setObject(Integer.valueOf(pageNumber), "pageNumber");
                        track.setObject(Integer.valueOf(trackCount), "trackNumber");
                        // A track is locked only when a provider exists and refuses that page;
                        // with no provider every track is unlocked.
                        track.setObject(Boolean.valueOf(this.permissionsProvider != null && !this.permissionsProvider.canPlayTrackForPageNumber(pageNumber)), "locked");
                        ++trackCount;
                        this.tracklist.add(track);
                        this.hasThumbnails |= iconUrl != null;
                    }
                }
            }
        }
        // Buttons are enabled according to the new count before the rows are redrawn.
        this.updateButtons();
        this.redrawTracklist();
    }

    protected void redrawTracklist() {
        ((BaseAdapter)this.trackListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Looks first in the in-memory cache, then in the reading document's cache, and only then
     * loads the URL's contents. The decoded bitmap is stored under the URL string for later rows.
     * A track without an icon gives null.
     */
    private Bitmap imageForTrack(Dictionary track) {
        if(this.thumbnailCache == null) {
            this.thumbnailCache = new Dictionary();
        }

        Bitmap thumbnail = null;
        URL imageUrl = (URL)track.objectForKey("icon");
        if(imageUrl != null) {
            thumbnail = (Bitmap)this.thumbnailCache.objectForKey(imageUrl.toString());
            if(thumbnail == null) {
                // The cache used is that of the document currently being read, taken from
                // DocumentManager's shared instance.
                DocumentCache cache = DocumentManager.sharedManager().currentlyReadingDocument().cache();
                byte[] imageData = cache.dataForURL(imageUrl);
                if(imageData == null) {
                    imageData = DataUtils.dataWithContentsOfURL(imageUrl);
                }
                thumbnail = BitmapUtils.decodeByteArray(imageData);
                this.thumbnailCache.setObject(thumbnail, imageUrl.toString());
            }
        }

        return thumbnail;
    }
    
    /**
     * Reflection method for determining the feed an entry belongs to.
     *
     * Return null if it is not possible to obtain the feed
     */
    private AtomFeed feedForAtomEntry(AtomEntry entry) {
        AtomFeed feed = null;
        try {
            Method feedMethod = AtomEntry.class.getDeclaredMethod("feed");
            // Needed because the feed method is looked up with getDeclaredMethod and need not be
            // public; any reflection failure leaves the result null.
            feedMethod.setAccessible(true);
            feed = (AtomFeed) feedMethod.invoke(entry);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return feed;
    }

    /**
     * Reflection method for determining whether entryForPageNumber is supported on the data source.
     *
     * Returns true if using supported datasource
     */
    private boolean supportsEntryForPageNumber(DocumentDataSource ds) {
        // A new data source, including null, clears the cached method before it is looked up
        // again.
        if (cachedReflectionDataSource != ds) {
            cachedReflectionDataSource = ds;
            cachedEntryForPageNumber = null;
            if (ds != null) {
                try {
                    // getMethod finds only public methods, and only with a primitive int
                    // parameter.
                    cachedEntryForPageNumber = ds.getClass().getMethod("entryForPageNumber", Integer.TYPE);
                } catch (NoSuchMethodException e) {
                }
            }
        }
        return cachedEntryForPageNumber != null;
    }

    /**
     * Reflection method for calling entryForPageNumber.
     */
    private AtomEntry entryForPageNumber(DocumentDataSource ds, int pageNumber) {
        AtomEntry entry = null;
        try {
            // pageNumber is autoboxed for invoke; access or invocation failures give null, which
            // stops refreshTracklist's page loop.
            if (cachedEntryForPageNumber != null) {
                entry = (AtomEntry) cachedEntryForPageNumber.invoke(ds, pageNumber);
            }
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return entry;
    }

    /**
     * Copies the template's style (font, colours, shadow, line limit, ellipsis, rotation, gravity
     * and insets) but not its text, tag or layout.
     */
    private Label createLabelFromTemplate(Label srcLabel) {
        Label label = new Label(this.getContext());
        label.setFont(srcLabel.getFont());
        label.setTextColor(srcLabel.getTextColors());
        label.setShadowLayer(srcLabel.getShadowRadius(), srcLabel.getShadowDx(), srcLabel.getShadowDy(), srcLabel.getShadowColor());
        label.setMaxLines(srcLabel.getMaxLines());
        label.setEllipsize(srcLabel.getEllipsize());
        label.setRotation(srcLabel.getRotation());
        label.setGravity(srcLabel.getGravity());
        label.setEdgeInsets(srcLabel.getEdgeInsets());
        return label;
    }

    /**
     * All three buttons start disabled; updateButtons enables them once tracks exist.
     */
    private void createMediaPlayerView() {
        // Previous and next buttons are laid out either side of the centred play button.
        this.prevButton = new ImageButton(this.getContext());
        this.prevButton.setTag(Integer.valueOf(prevButtonTag));
        this.prevButton.setImageResource(android.R.drawable.ic_media_previous); 
        this.prevButton.setBackgroundDrawable(null);
        this.prevButton.setEnabled(false);
        this.prevButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Wraps backwards: with 5 tracks, going back from track 0, or from -1, selects
                // track 4.
                int previousTrackNumber = SoundPlayerControl.this.trackNumber > 0 ? SoundPlayerControl.this.trackNumber - 1 : SoundPlayerControl.this.tracklist.size() - 1;
                SoundPlayerControl.this.setTrackNumber(previousTrackNumber);
            }
        });
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.LEFT_OF, SoundPlayerControl.playButtonTag);
        this.addView(this.prevButton, lp);
        
        this.playButton = new ImageButton(this.getContext());
        // The id lets the prev and next buttons and the list position themselves relative to the
        // play button.
        this.playButton.setId(SoundPlayerControl.playButtonTag);
        this.playButton.setTag(Integer.valueOf(playButtonTag));
        this.playButton.setEnabled(false);
        // This starting icon is replaced by updateButtons, which picks play or pause from the
        // playing flag.
        this.playButton.setImageResource(android.R.drawable.ic_media_pause);
        this.playButton.setBackgroundDrawable(null);
        OnClickListener onClickListener = new OnClickListener() {
            public void onClick(View v) {
                // With no track selected, play starts the first track; otherwise it toggles the
                // current one.
                if(SoundPlayerControl.this.trackNumber == -1) {
                    SoundPlayerControl.this.setTrackNumber(0);
                } else {
                    SoundPlayerControl.this.toggleCurrentTrackPlayback();
                }
            }
        };
        this.playButton.setOnClickListener(onClickListener);
        lp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 32 dp of space on each side of the play button separates it from prev and next, and 8 dp
        // below it separates it from the list.
        int sideMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0F, this.getResources().getDisplayMetrics());
        int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, this.getResources().getDisplayMetrics());
        lp.setMargins(sideMargin, 0, sideMargin, bottomMargin);
        this.addView(this.playButton, lp);
        
        this.nextButton = new ImageButton(this.getContext());
        this.nextButton.setTag(Integer.valueOf(nextButtonTag));
        this.nextButton.setImageResource(android.R.drawable.ic_media_next);
        this.nextButton.setBackgroundDrawable(null);
        this.nextButton.setEnabled(false);
        this.nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Wraps forwards: with 5 tracks, (4 + 1) % 5 = 0, and from -1 it selects 0.
                int nextTrackNumber = (SoundPlayerControl.this.trackNumber + 1) % SoundPlayerControl.this.tracklist.size();
                SoundPlayerControl.this.setTrackNumber(nextTrackNumber);
            }
        });
        lp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, SoundPlayerControl.playButtonTag);
        this.addView(this.nextButton, lp);
    }
    
    /**
     * The buttons are enabled exactly when the list is non-empty; the play button shows pause
     * while playing and play otherwise.
     */
    private void updateButtons() {
        this.prevButton.setEnabled(this.tracklist.size() > 0);
        this.nextButton.setEnabled(this.tracklist.size() > 0);
        this.playButton.setEnabled(this.tracklist.size() > 0);
        if(this.playing) {
            this.playButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            this.playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }
    
    /**
     * Read once from the application context and kept in the static field for every instance.
     */
    private static float screenDensity() {
        if(screenDensity == 0.0F) {
            screenDensity = Application.context().getResources().getDisplayMetrics().density;
        }
        return screenDensity;
    }
    
    /**
     * Any value other than the sentinel counts as a configured colour.
     */
    private static boolean isValidColor(int c) {
        return c != NOCOLOR;
    }

    /**
     * Frees the player and stops page observation; the MediaPlayer object is not rebuilt
     * afterwards, so playback calls after this are not expected.
     */
    public void release() {
        if(this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        if(this.attachedControl != null) {
            this.attachedControl.removeObserver(this, "pageNumber");
        }
    }
    
    /**
     * Keeps this control's observers; setPlaying notifies them through the will and did methods
     * below.
     */
    private ObservationManager observationManager = new ObservationManager(this);
    
    public void addObserver(Object observer, String key, int options, Object context) {
        observationManager.addObserver(observer, key, options, context);
    }

    public void removeObserver(Object observer, String key) {
        observationManager.removeObserver(observer, key);
    }

    public void willChangeValueForKey(String key) {
        observationManager.willChangeValueForKey(key);
    }

    public void didChangeValueForKey(String key) {
        observationManager.didChangeValueForKey(key);
    }

    /**
     * Decides per page whether its tracks may play; refreshTracklist marks tracks on refused pages
     * as locked.
     */
    public interface TrackPermissionsProvider {
        boolean canPlayTrackForPageNumber(int pageNumber);
    }
}
