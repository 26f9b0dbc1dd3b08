/*
 * Draws a side-scrolling game in which a stick figure rides over bars shaped by a histogram of the
 * track that a MediaPlayer is playing. setMedia starts the player and an AudioExtractor, whose
 * onDataAvailable callbacks hand over the histogram and start playback; until then onDraw shows a
 * text spinner. Each frame derives mStep from the playback position, paints the backdrop and bars,
 * lets the bar under the figure slow it, moves it by mSpeed times the elapsed milliseconds, adds
 * Gem scores and calls invalidate to schedule the next frame. Taps add forward speed, while
 * onPausePlay, audio focus changes and track completion share mPaused to stop both motion and
 * playback. onDraw, onDataAvailable and setMedia all lock the view, so the player and histogram
 * are swapped only between frames.
 */
package io.pi.sound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import io.pi.sound.audio.AudioExtractor;
import io.pi.sound.audio.IDataAvailable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Acts as its own audio-focus listener, click listener and extractor callback, so the focus
 * request in setMedia, taps on the view and extractor progress all reach this instance.
 */
public class HistogramView extends View implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener, IDataAvailable {
    private InterstitialAd mInterstitialAd = null;
    /**
     * Static, so it is shared by every instance and replaced each time the two-argument
     * constructor runs.
     */
    static Typeface sFontTypeFace;
    static final String APP_ID="ca-app-pub-0000000000000000~0000000000";
    static final String ADS_ID="ca-app-pub-0000000000000000/0000000000";
    MediaPlayer mPlayer;
    AudioExtractor mAudioExtractor;
    /**
     * Read by every drawing pass; null or empty keeps onDraw on the loading screen, and each index
     * into it wraps modulo its length.
     */
    Integer[] mAudioHistogram=null;
    long mStartTs=0;
    long mPrevTs=0;
    /**
     * Playback position in 10 ms units, refreshed each frame; it picks the histogram entry drawn
     * at the screen centre and scrolls the backdrop.
     */
    long mStep=0;
    /**
     * Horizontal speed of the figure in pixels per millisecond; taps raise it, the bar under the
     * figure lowers it, and reaching a screen edge zeroes it.
     */
    float mSpeed=0;
    /**
     * -1000 marks an unplaced figure, which the next drawn frame centres horizontally.
     */
    int mDotPosX=-1000;
    int mDotPosY=-1;
    static final boolean GEMS_ENABLED=true;
    Gem mGems;
    float mScore=0;
    boolean mPaused =false;
    /**
     * Set on track completion, so the next resume through onPausePlay starts from a zero score.
     */
    boolean mPlayEnded=false;
    /**
     * Frame counter for the loading spinner, advanced only while no histogram is present.
     */
    int mLoading=0;
    Context mContext;
    public HistogramView(Context context) {
        super(context);
        Log.i("OCTAVE", "MyView1");
    }

    /**
     * Stores the context, loads the font, makes this view its own click handler and starts it
     * paused with the system click sound off, so a tap is purely a game input.
     */
    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        sFontTypeFace=Typeface.createFromAsset(mContext.getAssets(),"fonts/manaspc.ttf");
        setOnClickListener(this);
        mPaused =true;
        setSoundEffectsEnabled(false);
        MobileAds.initialize(context, APP_ID);
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(ADS_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // A fresh interstitial is requested each time one closes, so setMedia can find one loaded
        // for the next track.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        Log.i("OCTAVE", "MyView2");
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i("OCTAVE", "MyView3");
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.i("OCTAVE", "MyView4");
    }

    /**
     * Flips mPaused and pauses or starts mPlayer to match, so mPlayer must already have been
     * created by setMedia. Resuming after the track ended clears the score, and MediaPlayer.start
     * from the completed state plays the track again from its beginning.
     */
    public void onPausePlay(){
        mPaused =!mPaused;

        if(mPaused){
            mPlayer.pause();
            Log.i("OCTAVE", "onPausePlay: -> Pause" + mPaused);

        }
        else{
            Log.i("OCTAVE", "onPausePlay: -> Play" + mPaused);
            if(mPlayEnded) {
                mPlayEnded = false;
                mScore=0;
            }
            mPlayer.start();
        }
        Log.i("OCTAVE", "onPausePlay:" + mPaused);
    }

    /**
     * Only its parity is read: drawStickMan picks one of two poses from it, and each tap adds one.
     */
    float stickManIdx=0;
    /**
     * Renders one whole frame, then calls invalidate so drawing continues for as long as the view
     * is shown. Holding the view's lock keeps setMedia and onDataAvailable from swapping the
     * player or histogram mid-frame.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint=new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),paint);

        Paint text=new Paint();
        text.setAntiAlias(true);
        text.setStrokeWidth(2);
        text.setStyle(Paint.Style.FILL);
        text.setColor(Color.GRAY);
        text.setTypeface(sFontTypeFace);
        text.setTextSize(96);
        text.setStrokeWidth(2);
        // Without a histogram the frame shows only a text spinner, which reads "Select media"
        // while no player exists yet.
        if(mAudioHistogram==null||mAudioHistogram.length==0){
            mLoading++;
            String loading;
            if(mPlayer!=null){
                loading="Loading ";
            }
            else{
                loading="Select media ";
            }
            // The spinner glyph changes every 10 frames and cycles through four; for example,
            // mLoading 25 gives 25/10%4 = 2, which shows "---".
            switch (mLoading/10%4){

                case 2:
                    loading+=("---");
                    break;
                case 3:
                    loading+=(" \\ ");
                    break;
                case 0:
                    loading+=(" | ");
                    break;
                case 1:
                    loading+=(" / ");
                    break;
                default:
                    break;
            }
            canvas.drawText(loading,10,100,text);
            // This branch returns early, so it must request its own redraw to keep the spinner
            // turning.
            invalidate();
            return;
        }
        else{
            drawBackgroundScene(canvas);
        }

        canvas.drawText("Score:" + ((int) mScore), 10, 100, text);

        if (mDotPosX == -1000) {
            mDotPosX = canvas.getWidth() / 2;
            Log.i("OCTAVE", "mDotPosX:" + mDotPosX);
        }
        Paint dot = new Paint();
        dot.setStrokeWidth(10);
        dot.setTextSize(96);
        dot.setAntiAlias(true);

        long currentTs = System.currentTimeMillis();

        // mPrevTs is zero after setMedia or while paused, which makes the first elapsed time zero,
        // so the figure does not jump by the time spent paused.
        if(mPrevTs==0){
            mPrevTs=currentTs;
        }
        // getCurrentPosition is in milliseconds, so mStep grows by one for each 10 ms of playback.
        mStep=mPlayer.getCurrentPosition()/10;
        // Clamps the figure inside the screen and stops it at either edge; the left clamp puts it
        // back at 20 px.
        if(mDotPosX>canvas.getWidth()-10){
            mDotPosX=canvas.getWidth()-10;
            mSpeed=0;
        }
        if(mDotPosX<10){
            mDotPosX=20;
            mSpeed=0;
        }
        int startingPosX=canvas.getWidth()*3/4;

        int startingPosY=canvas.getHeight()/2;

        HashMap<Integer,Integer> audioHistogramDrawn=new HashMap<>();
        for(int x=1;x<canvas.getWidth()/10;x++){

            int sx = (int) (x + mStep-canvas.getWidth()/20);
            int ex = (int) (x + mStep+1 - canvas.getWidth()/20);
            if(sx<=0){
                continue;
            }
            int h=(int)(mAudioHistogram[sx%mAudioHistogram.length]*(3+0.5*(Math.sin((float)mStep/10))));
            int nextH=(int)(mAudioHistogram[ex%mAudioHistogram.length]*(3+0.5*(Math.sin((float)mStep/10))));
            for(int i=0;i<10;i++) {
                audioHistogramDrawn.put(x * 10+i, startingPosY - ((nextH - h) * i / 9 + h));
            }
        }

        Path p=new Path();
        Paint op=new Paint();
        Random r=new Random();
        // Reseeding from the clock each frame gives the translucent shapes fresh jitter on every
        // redraw.
        r.setSeed(System.currentTimeMillis());
        for(int x=1;x<canvas.getWidth()/10;x++){

            // Columns are 10 px wide and width/20 is half their count, so the centre column shows
            // entry mStep; with a width of 1080, x = 54 gives sx = mStep. Indices of zero or below
            // are skipped, leaving the left side empty early in the track.
            int sx = (int) (x + mStep-canvas.getWidth()/20);
            int ex = (int) (x + mStep+1 - canvas.getWidth()/20);
            if(sx<=0){
                continue;
            }
            // The factor 3 + 0.5·sin(mStep/10) swings between 2.5 and 3.5, so bars pulse as
            // playback advances; an entry of 40 is drawn between 100 and 140 px tall.
            int h=(int)(mAudioHistogram[sx%mAudioHistogram.length]*(3+0.5*(Math.sin((float)mStep/10))));
            int nextH=(int)(mAudioHistogram[ex%mAudioHistogram.length]*(3+0.5*(Math.sin((float)mStep/10))));

            dot.setColor(Color.WHITE);
            if(x*10<canvas.getWidth()/2){
                int b=255-(canvas.getWidth()/2-x*10)*255/(canvas.getWidth()/2);
                dot.setColor(Color.rgb(255,b,b));
                text.setColor(Color.rgb(255,b,b));
            }
            else{
                if(x*10>canvas.getWidth()/2){
                    int b=255-(x*10-canvas.getWidth()/2)*255/(canvas.getWidth()/2);
                    dot.setColor(Color.rgb(b,b,255));
                    text.setColor(Color.rgb(b,b,255));
                }
            }
            int r1=(Math.abs(r.nextInt())%64);
            int r2=(Math.abs(r.nextInt())%64);
            int r3=(Math.abs(r.nextInt())%16);
            int r4=(Math.abs(r.nextInt())%16);
            int r5=(Math.abs(r.nextInt())%16);
            // Every fourth column adds a pair of translucent curved shapes mirrored about the
            // centre line, each reaching from x*10-10 to x*10+100 px.
            if(x%4==0) {
                if(x*10<canvas.getWidth()/2){
                    // The 191 scale keeps b at 64 or more, so subtracting jitter of at most 63
                    // leaves each channel within 0..255; at the screen edge b is 64 and the
                    // channel at least 1. At exactly half the width neither branch runs and op
                    // keeps its previous colour.
                    int b=255-(canvas.getWidth()/2-x*10)*191/(canvas.getWidth()/2);
                    op.setColor(Color.argb(64,255-r3,b-r1,b-r2));
                }
                else{
                    if(x*10>canvas.getWidth()/2){
                        int b=255-(x*10-canvas.getWidth()/2)*191/(canvas.getWidth()/2);
                        op.setColor(Color.argb(64,255-r3,b-r1,b-r2));
                    }
                }
                op.setStyle(Paint.Style.FILL);
                p.reset();
                p.moveTo(10*(x-1),startingPosY);

                // The curve rises toward h above the centre line, with r5 and r4, up to 15 px,
                // pulling the control and end points back down.
                p.quadTo(x * 10, startingPosY - 2 - h + r5, x * 10 + 40, startingPosY - 2 - h / 2 + r4);
                p.lineTo(x * 10 + 100, startingPosY);

                p.lineTo(10 * (x - 1), startingPosY);
                canvas.drawPath(p, op);



                p.reset();
                p.moveTo(10 * (x - 1), startingPosY);

                // The mirror shape below the line applies the same jitter in the opposite
                // direction.
                p.quadTo(x * 10, startingPosY + 2 + h - r4, x * 10 + 40, startingPosY + 2 + h / 2 - r5);
                p.lineTo(x * 10 + 100, startingPosY);
                p.lineTo(10 * (x - 1), startingPosY);
                canvas.drawPath(p, op);
            }
            int barTopY;

            // the bar under the stick man pulls it back and sets its height
            if (x * 10 <= mDotPosX && x * 10 + 10 >= mDotPosX) {
                // Drag grows with bar height and elapsed time: h + nextH = 200 over a 16 ms frame
                // removes 200*16/200000 = 0.016 px/ms. The second pass repeats this block, so per
                // frame the drag and the Gem.updateGems calls happen twice for each column.
                mSpeed -= (((h + nextH)) * (currentTs - mPrevTs)) / 200000.0f;
                barTopY=startingPosY - (h + nextH) / 2;
                mDotPosY=barTopY;
                // Gem.updateGems gets the column centre, the bar top and whether the figure stands
                // on this column; whatever it returns is added to the score.
                mScore+=Gem.updateGems(x*10+5,barTopY,true,mPaused);
            } else {
                barTopY=startingPosY - (h + nextH) / 2;
                mScore+=Gem.updateGems(x*10+5,barTopY,false,mPaused);
            }
        }
        for(int x=1;x<canvas.getWidth()/10;x++) {
            int sx = (int) (x + mStep-canvas.getWidth()/20);
            int ex = (int) (x + mStep+1 - canvas.getWidth()/20);
            if(sx<=0){
                continue;
            }
            int h = (int) (mAudioHistogram[sx % mAudioHistogram.length] * (3 + 0.5 * (Math.sin((float) mStep / 10))));
            int nextH = (int) (mAudioHistogram[ex % mAudioHistogram.length] * (3 + 0.5 * (Math.sin((float) mStep / 10))));


            dot.setColor(Color.WHITE);
            if(x*10<canvas.getWidth()/2){
                int b=255-(canvas.getWidth()/2-x*10)*255/(canvas.getWidth()/2);
                dot.setColor(Color.rgb(255,b,b));
                text.setColor(Color.rgb(255,b,b));
            }
            else{
                if(x*10>canvas.getWidth()/2){
                    int b=255-(x*10-canvas.getWidth()/2)*255/(canvas.getWidth()/2);
                    dot.setColor(Color.rgb(b,b,255));
                    text.setColor(Color.rgb(b,b,255));
                }
            }
            int r1=(Math.abs(r.nextInt())%64);
            int r2=(Math.abs(r.nextInt())%64);
            int r3=(Math.abs(r.nextInt())%16);
            int r4=(Math.abs(r.nextInt())%64);
            int r5=(Math.abs(r.nextInt())%64);
            // This pass adds shapes on every other column, and its r4 and r5 reach 63 px, so the
            // curves can fall further short of the bar height than in the first pass.
            if(x%2==0) {
                if(x*10<canvas.getWidth()/2){
                    int b=255-(canvas.getWidth()/2-x*10)*191/(canvas.getWidth()/2);
                    op.setColor(Color.argb(64,255-r3,b-r1,b-r2));
                }
                else{
                    if(x*10>canvas.getWidth()/2){
                        int b=255-(x*10-canvas.getWidth()/2)*191/(canvas.getWidth()/2);
                        op.setColor(Color.argb(64,255-r3,b-r1,b-r2));
                    }
                }
                op.setStyle(Paint.Style.FILL);
                p.reset();
                p.moveTo(10*(x-1),startingPosY);

                p.quadTo(x * 10, startingPosY - 2 - h + r5, x * 10 + 40, startingPosY - 2 - h / 2 + r4);
                p.lineTo(x * 10 + 100, startingPosY);

                p.lineTo(10 * (x - 1), startingPosY);
                canvas.drawPath(p, op);

                p.reset();
                p.moveTo(10*(x-1),startingPosY);

                p.quadTo(x*10,startingPosY+2+h-r4,x*10+40,startingPosY+2+h/2-r5);
                p.lineTo(x*10+100,startingPosY);

                p.lineTo(10*(x-1),startingPosY);
                canvas.drawPath(p,op);
            }

            int barTopY;
            if (x * 10 <= mDotPosX && x * 10 + 10 >= mDotPosX) {
                mSpeed -= (((h + nextH)) * (currentTs - mPrevTs)) / 200000.0f;
                barTopY=startingPosY - (h + nextH) / 2;
                mDotPosY=barTopY;
                mScore+=Gem.updateGems(x*10+5,barTopY,true,mPaused);
            } else {
                barTopY=startingPosY - (h + nextH) / 2;
                mScore+=Gem.updateGems(x*10+5,barTopY,false,mPaused);
            }
        }




        // mDotPosX is an int, so the compound assignment truncates the sum; at 0.33 px/ms over a
        // 16 ms frame, 540 becomes 545. While paused the figure stays still and mPrevTs is cleared
        // instead.
        if(!mPaused){
            mDotPosX+=mSpeed*(currentTs-mPrevTs);
            mPrevTs=currentTs;
        }
        else{
            mPrevTs=0;
        }
        dot.setColor(Color.WHITE);
        dot.setStrokeWidth(4);
        dot.setAntiAlias(true);
        // The figure gets the same fade as the columns, red toward the left edge and blue toward
        // the right, computed from its own position.
        if(mDotPosX<canvas.getWidth()/2) {
            int b=255-255*(canvas.getWidth()/2-mDotPosX)/(canvas.getWidth()/2);
            dot.setColor(Color.rgb(255,b,b));
        }
        else{
            if(mDotPosX>canvas.getWidth()/2){
                int b=255-255*(mDotPosX-canvas.getWidth()/2)/(canvas.getWidth()/2);
                dot.setColor(Color.rgb(b,b,255));
            }
        }
        Log.i("OCTAVE","mSpeed:"+mSpeed);

        drawStickMan(canvas, dot);

        // Gem output is painted after the figure, so it lies on top of it.
        Gem.addGemsAndDraw(canvas, mPaused);
        // playback progress bar
        dot.setColor(Color.DKGRAY);
        canvas.drawRect(0,canvas.getHeight()-10,canvas.getWidth(),canvas.getHeight(),dot);
        dot.setColor(Color.GRAY);
        // The long cast keeps width times position from overflowing int: 1080 px times 3,000,000
        // ms is about 3.2e9, above Integer.MAX_VALUE.
        canvas.drawRect(0,canvas.getHeight()-10,canvas.getWidth()*(long)mPlayer.getCurrentPosition()/mPlayer.getDuration(),canvas.getHeight(),dot);
        invalidate();
    }

    /**
     * Each array holds x,y pairs in a local box shifted by -32 on both axes from (mDotPosX,
     * mDotPosY), and the loop joins consecutive points, so 4 points give 3 segments. Local y runs
     * from 0 to 53, so the figure spans from 32 px above the bar top to 21 px below it.
     */
    private void drawStickMan(Canvas canvas, Paint dot) {
        if(stickManIdx%2==0) {
            int[] parts1 = {32, 0, 32, 35, 28, 45, 16, 52};
            int[] parts2 = {32, 35, 44, 41, 51, 53};
            int[] parts3 = {18, 32, 16, 20, 32, 17, 42, 18, 48, 7};

            for (int i = 0; i < parts1.length / 2 - 1; i++) {
                canvas.drawLine(mDotPosX - 32 + parts1[i * 2], mDotPosY -32+ parts1[i * 2 + 1], mDotPosX - 32 + parts1[i * 2 + 2], mDotPosY -32+ parts1[i * 2 + 3], dot);
            }
            for (int i = 0; i < parts2.length / 2 - 1; i++) {
                canvas.drawLine(mDotPosX - 32 + parts2[i * 2], mDotPosY - 32 + parts2[i * 2 + 1], mDotPosX - 32 + parts2[i * 2 + 2], mDotPosY - 32 + parts2[i * 2 + 3], dot);
            }
            for (int i = 0; i < parts3.length / 2 - 1; i++) {
                canvas.drawLine(mDotPosX - 32 + parts3[i * 2], mDotPosY - 32 + parts3[i * 2 + 1], mDotPosX - 32 + parts3[i * 2 + 2], mDotPosY - 32 + parts3[i * 2 + 3], dot);
            }
        }
        else{
            int[] parts1 = {32, 0, 32, 35, 25, 44, 15, 52};
            int[] parts2 = {32, 35, 43, 44, 49, 52};
            int[] parts3 = {18, 31, 22, 21, 32, 17, 38, 26, 28, 28};
            for (int i = 0; i < parts1.length / 2 - 1; i++) {
                canvas.drawLine(mDotPosX - 32 + parts1[i * 2], mDotPosY -32+ parts1[i * 2 + 1], mDotPosX - 32 + parts1[i * 2 + 2], mDotPosY -32+ parts1[i * 2 + 3], dot);
            }
            for (int i = 0; i < parts2.length / 2 - 1; i++) {
                canvas.drawLine(mDotPosX - 32 + parts2[i * 2], mDotPosY - 32 + parts2[i * 2 + 1], mDotPosX - 32 + parts2[i * 2 + 2], mDotPosY - 32 + parts2[i * 2 + 3], dot);
            }
            for (int i = 0; i < parts3.length / 2 - 1; i++) {
                canvas.drawLine(mDotPosX - 32 + parts3[i * 2], mDotPosY - 32 + parts3[i * 2 + 1], mDotPosX - 32 + parts3[i * 2 + 2], mDotPosY - 32 + parts3[i * 2 + 3], dot);
            }
        }
        // The 8 px head is drawn with its corner at the top of the body line, local point (32, 0).
        canvas.drawOval(mDotPosX, mDotPosY - 32, mDotPosX + 8, mDotPosY - 32+8, dot);
    }

    /**
     * Paints a gradient sky over the top half, a crescent from two overlapping circles, then three
     * terrain layers from the same histogram. Layers sample at mStep/6, mStep/4 and mStep/2, so
     * later, nearer layers scroll faster, and their baselines at a fifth, a quarter and a third of
     * the height place each one lower and over the last.
     */
    private void drawBackgroundScene(Canvas canvas) {
        Paint p1 = new Paint();
        Path p = new Path();
        int sp=canvas.getHeight()/2;

        p1.setAntiAlias(true);
        p1.setShader(
                new LinearGradient(0, 0, 0, getHeight()/2,
                        Color.argb(0xff,0x1e,0x0a,0x1e),
                        Color.argb(0xff,0x00,0x00,0x00),
                        Shader.TileMode.MIRROR));
        p1.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight()/2, p1);

        p1.setShader(
                new LinearGradient(0, 0, 0, getHeight()/2,
                        Color.argb(0xff,0xf0,0x5a,0x32),
                        Color.argb(0xff,0x64,0x32,0x00),
                        Shader.TileMode.MIRROR));
        p1.setStyle(Paint.Style.FILL);
        // The bright circle starts left of three quarters of the width and drifts left one pixel
        // per 20 steps, that is per 200 ms of playback.
        canvas.drawCircle(getWidth()*3/4-getHeight()/20-mStep/20,
                getHeight()/10,
                getHeight()/20,p1);

        p1.setShader(
                new LinearGradient(0, 0, 0, getHeight()/2,
                        Color.argb(0xff,0x1e,0x0a,0x1e),
                        Color.argb(0xff,0x00,0x00,0x00),
                        Shader.TileMode.MIRROR));
        p1.setStyle(Paint.Style.FILL);
        int offsetX=getHeight()/40;
        // A sky-coloured circle of the same radius, shifted left by height/40, covers most of the
        // bright one and leaves a crescent.
        canvas.drawCircle(getWidth()*3/4-getHeight()/20-offsetX-mStep/20,
                getHeight()/10,
                getHeight()/20,p1);

        p1.setShader(
                new LinearGradient(0, 0, 0, getHeight()/2,
                        Color.argb(0xff,0x1e,0x0a,0x1e),
                        Color.argb(0xff,0x00,0x00,0x00),
                        Shader.TileMode.MIRROR));
        p1.setStyle(Paint.Style.FILL);
        p1.setShader(
                new LinearGradient(0, 0, 0, getHeight()/2,
                        Color.argb(0xff,0x32,0x1e,0x32),
                        Color.argb(0xff,0x14,0x14,0x14),
                        Shader.TileMode.MIRROR));
        p1.setStyle(Paint.Style.FILL);

        p.reset();
        p.moveTo(0,sp);

        // Each layer is a polygon closed along the horizon at half height; points are 40 px apart
        // and y is the baseline minus the histogram entry, so larger entries rise higher. Negative
        // indices early in the track fall back to entry 0.
        for(int x=0;x<canvas.getWidth()/40;x++) {

            int sx = (int) (x + mStep/6-canvas.getWidth()/20);
            int ex = (int) (x + mStep/6+1 - canvas.getWidth()/20);
            if(sx<0||ex<0){
                sx=0;
                ex=0;
            }
            int h=canvas.getHeight()/5-mAudioHistogram[sx%mAudioHistogram.length];
            int nextH=canvas.getHeight()/5-mAudioHistogram[ex%mAudioHistogram.length];

            if(x==0) {
                p.lineTo(x*40,h);
            }
            p.lineTo((x+1)*40,nextH);
        }
        // The last vertex sits at (width/40)*40 px, so this line carries the layer to the right
        // edge.
        p.lineTo(canvas.getWidth(),sp);
        p.close();
        canvas.drawPath(p,p1);

        p1.setShader(
                new LinearGradient(0, 0, 0, getHeight()/2,
                        Color.argb(0xff,0x46,0x32,0x46),
                        Color.argb(0xff,0x28,0x28,0x28),
                        Shader.TileMode.MIRROR));
        p1.setStyle(Paint.Style.FILL);
        p.reset();
        p.moveTo(0,sp);
        for(int x=0;x<canvas.getWidth()/40;x++) {

            int sx = (int) (x + mStep/4-canvas.getWidth()/20);
            int ex = (int) (x + mStep/4+1 - canvas.getWidth()/20);
            if(sx<0||ex<0){
                sx=0;
                ex=0;
            }
            int h=canvas.getHeight()/4-mAudioHistogram[sx%mAudioHistogram.length];
            int nextH=canvas.getHeight()/4-mAudioHistogram[ex%mAudioHistogram.length];
            if(x==0) {
                p.lineTo(x*40,h);
            }
            p.lineTo((x+1)*40,nextH);
        }
        p.lineTo(canvas.getWidth(),sp);
        p.close();
        canvas.drawPath(p,p1);

        p1.setShader(
                new LinearGradient(0, 0, 0, getHeight()/2,
                        Color.argb(0xff,0x5a,0x46,0x5a),
                        Color.argb(0xff,0x3c,0x3c,0x3c),
                        Shader.TileMode.MIRROR));
        p1.setStyle(Paint.Style.FILL);
        p.reset();
        p.moveTo(0,sp);
        for(int x=0;x<canvas.getWidth()/40;x++) {

            int sx = (int) (x + mStep/2-canvas.getWidth()/20);
            int ex = (int) (x + mStep/2+1 - canvas.getWidth()/20);
            if(sx<0||ex<0){
                sx=0;
                ex=0;
            }
            int h=canvas.getHeight()/3-mAudioHistogram[sx%mAudioHistogram.length];
            int nextH=canvas.getHeight()/3-mAudioHistogram[ex%mAudioHistogram.length];

            if(x==0) {
                p.lineTo(x*40,h);
            }
            p.lineTo((x+1)*40,nextH);

        }
        p.lineTo(canvas.getWidth(),sp);
        p.close();
        canvas.drawPath(p,p1);
    }

    /**
     * A tap cancels any backward speed before adding 0.33 px/ms, leaving the figure moving
     * forward; taps while paused only switch the pose.
     */
    @Override
    public void onClick(View view) {
        if(!mPaused) {
            if (mSpeed < 0)
                mSpeed = 0;
            mSpeed += 0.33f;
        }
        ++stickManIdx;
    }

    /**
     * Losing focus, even for a moment, pauses playback and regaining it resumes. The context is
     * cast to MainActivity to report the change, so the view has to be hosted by that activity or
     * the cast throws.
     */
    @Override
    public void onAudioFocusChange(int i) {
        if(i==AudioManager.AUDIOFOCUS_LOSS||i==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mPaused =true;
            if(mPlayer!=null) mPlayer.pause();
            ((MainActivity)mContext).onPausedStateChanged();
        }
        if(i==AudioManager.AUDIOFOCUS_GAIN){
            mPaused =false;
            if(mPlayer!=null) mPlayer.start();
            ((MainActivity)mContext).onPausedStateChanged();
        }
    }

    /**
     * Each time the reported value passes 1000, the histogram is replaced by a new array copied
     * from the extractor, and playback starts unless the user has paused.
     */
    @Override
    public synchronized void onDataAvailable(final int dataAvailableHistogram) {
        Log.i("OCTAVE", "dataAvailableHistogram:" + dataAvailableHistogram + " -> mStep:" + mStep);
        if(dataAvailableHistogram>1000){
            // The isPlaying check keeps repeated callbacks from restarting the player and
            // resetting mStartTs.
            if(!mPlayer.isPlaying()&&!mPaused) {
                mPlayer.start();
                mStartTs = System.currentTimeMillis();
                Log.i("OCTAVE", "Duration:" + mPlayer.getDuration());
            }
            ArrayList<Integer> data = mAudioExtractor.getData();
            // Between this line and the next the field holds an array of nulls; the lock keeps
            // onDraw from reading it then.
            mAudioHistogram = new Integer[data.size()];
            mAudioHistogram = data.toArray(mAudioHistogram);
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * The old player and extractor are stopped before new ones are created. State is reset last,
     * so the next frame shows the loading screen until onDataAvailable fills mAudioHistogram. Any
     * exception, including one caused by MediaPlayer.create returning null, is logged and drops the
     * old track's histogram, so no frame draws it without its player.
     */
    public synchronized void setMedia(final Uri uri, final String videoId, final String title) {

        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            // Registers this view as the focus listener; the returned result is only logged.
            int gotFocus=audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            // The old player is stopped and released before the next is created, so two tracks
            // never play at once.
            if(mPlayer!=null) {
                mPlayer.stop();
                mPlayer.release();
            }
            if(mAudioExtractor!=null){
                mAudioExtractor.stop();
            }

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }

            Log.i("OCTAVE","Audio focus:"+gotFocus);
            mPlayer = MediaPlayer.create(mContext, uri);
            mPlayEnded=false;
            // On completion the game pauses, the score is saved with the track's uri, id and
            // title, and mPlayEnded makes the next onPausePlay start from zero.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mPaused=true;
                    ((MainActivity)mContext).onPausedStateChanged();
                    RecentScore.saveScore(mContext,uri,videoId,title,mScore);
                    mPlayEnded=true;

                }
            });
            mAudioExtractor = new AudioExtractor(mContext, uri, this);
            mAudioExtractor.init();
            mAudioExtractor.start();
            // mPaused is cleared before any histogram arrives, so onDataAvailable starts the new
            // player once data passes its threshold.
            mPaused=false;
            ((MainActivity)mContext).onPausedStateChanged();
            mPlayer.setLooping(false);

            // setMedia and onDataAvailable hold the same lock, so a histogram from the new
            // extractor cannot be stored before this reset and then wiped by it.
            mStep=0;
            mStartTs=0;
            mPrevTs=0;
            mSpeed=0;
            mDotPosX=-1000;
            mDotPosY=-1;
            mScore=0;
            mAudioHistogram = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("OCTAVE", "ERRRROR");
            mAudioHistogram = null;
        }
    }
}
