/*
 * Builds a photo collage from the paths in its arguments. onCreate reads the paths, and
 * onCreateView adds one theme button per theme of the layout for that photo count and decodes
 * every photo once into mBitmaps. showPieces rebuilds the board's image views whenever the theme,
 * a photo or the board's size changes. A tap on a piece starts the picker and records which photo
 * to replace. The chosen path comes back through onActionResult or the activity intent and
 * replaces both the path and its bitmap at that index. Save renders the same layout off screen at
 * SAVE_WIDTH and writes it out.
 */
package com.obdarel.filemanager.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.collage.border.Border;
import com.obdarel.filemanager.collage.border.Line.Direction;
import com.obdarel.filemanager.collage.collagelayout.EightPieceLayout;
import com.obdarel.filemanager.collage.collagelayout.FivePieceLayout;
import com.obdarel.filemanager.collage.collagelayout.FourPieceLayout;
import com.obdarel.filemanager.collage.collagelayout.NinePieceLayout;
import com.obdarel.filemanager.collage.collagelayout.NumberPieceLayout;
import com.obdarel.filemanager.collage.collagelayout.OnePieceLayout;
import com.obdarel.filemanager.collage.collagelayout.SevenPieceLayout;
import com.obdarel.filemanager.collage.collagelayout.SixPieceLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays the picked photos out in a collage frame. A theme button changes the arrangement, a tap on
 * a piece picks another photo for it, and save writes the collage as a JPEG into my creations.
 */
public class CollageFragment extends AbstractGalleryFragment implements View.OnClickListener {
    public static final String TAG = CollageFragment.class.getSimpleName();
    /**
     * Request code of the picker, matched again in onActionResult.
     */
    static final int REQUEST_REPLACE_PIECE = 111;
    /** The picker, FilterSelectionModeActivity. */
    static final String PICKER_ACTION = "com.ralsalia.gallery.GET_CONTENT";
    /** Width of the saved image in pixels. */
    static final int SAVE_WIDTH = 1080;
    /**
     * The gap between pieces as a share of the width, 1 percent; e.g. about 10.8 pixels on the
     * 1080-pixel saved image.
     */
    private static final float GAP_RATIO = 0.01f;

    /**
     * mPhotos and mBitmaps stay parallel: the bitmap at index i is decoded from the path at index
     * i.
     */
    private final ArrayList<String> mPhotos = new ArrayList<String>();
    private int mTheme;
    /**
     * Index of the photo picked for replacement, or -1 when no replacement is waiting.
     */
    private int mReplaceIndex = -1;
    private FrameLayout mBoard;
    private final List<Bitmap> mBitmaps = new ArrayList<Bitmap>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> list = args.getStringArrayList(CollageProcessActivity.PICTURE_LIST);
            // Either a list of paths or a single path under the same key is accepted.
            if (list != null) {
                mPhotos.addAll(list);
            } else if (args.getString(CollageProcessActivity.PICTURE_LIST) != null) {
                mPhotos.add(args.getString(CollageProcessActivity.PICTURE_LIST));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collage_fragment, container, false);
        mBoard = (FrameLayout) view.findViewById(R.id.collage_board);
        mBoard.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot,
                    int or, int ob) {
                // Only a change of size re-lays the pieces; showPieces needs the board's width and
                // height and does nothing while the width is still 0.
                if (r - l != or - ol || b - t != ob - ot) {
                    // Added after this layout pass: views added during it wait for another one.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            showPieces();
                        }
                    });
                }
            }
        });
        LinearLayout themes = (LinearLayout) view.findViewById(R.id.collage_themes);
        // The photo count decides the layout and so the number of themes offered; the buttons show
        // 1-based numbers but pass the 0-based theme in their tag.
        int count = createLayout(mPhotos.size(), 0).getThemeCount();
        for (int i = 0; i < count; i++) {
            Button button = new Button(getContext());
            button.setText(String.valueOf(i + 1));
            button.setTag(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTheme((Integer) v.getTag());
                }
            });
            themes.addView(button);
        }
        view.findViewById(R.id.collage_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Decoding happens once here; theme changes reuse the bitmaps, and only a replaced photo
        // is decoded again.
        loadBitmaps();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A replacement may also come back through onNewIntent, copied into the activity intent.
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra(CollageProcessActivity.PICTURE_PATH)) {
            String path = intent.getStringExtra(CollageProcessActivity.PICTURE_PATH);
            // The extra is removed so a later resume does not apply the same replacement again.
            intent.removeExtra(CollageProcessActivity.PICTURE_PATH);
            replacePiece(path);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBitmaps.clear();
    }

    /**
     * The layout for count photos: one photo repeats over OnePieceLayout's pieces, two and three
     * go in equal strips, four to nine each get their own layout.
     */
    static NumberPieceLayout createLayout(int count, int theme) {
        // Any count not listed, zero included, gets NinePieceLayout.
        switch (count) {
            case 1: return new OnePieceLayout(theme);
            case 2:
            case 3: return new StripPieceLayout(count, theme);
            case 4: return new FourPieceLayout(theme);
            case 5: return new FivePieceLayout(theme);
            case 6: return new SixPieceLayout(theme);
            case 7: return new SevenPieceLayout(theme);
            case 8: return new EightPieceLayout(theme);
            default: return new NinePieceLayout(theme);
        }
    }

    /**
     * Two or three photos: side by side (themes 0 to 3) or stacked (4 to 7), in a square frame
     * for the even themes and a tall one for the odd.
     */
    static class StripPieceLayout extends NumberPieceLayout {
        private final int mCount;

        StripPieceLayout(int count, int theme) {
            super(theme);
            mCount = count;
        }

        @Override
        public int getThemeCount() {
            // Eight themes: four per cut direction, alternating square and tall frames.
            return 8;
        }

        @Override
        public void layout() {
            cutBorderEqualPart(getOuterBorder(), mCount,
                    mTheme < 4 ? Direction.VERTICAL : Direction.HORIZONTAL);
            // Theme parity picks the frame, 0 for square and 1 for three by four; e.g. theme 5
            // gives stacked strips in a tall frame.
            setmLayoutType(mTheme % 2);
        }
    }

    public int getTheme() {
        return mTheme;
    }

    public List<String> getPhotos() {
        return mPhotos;
    }

    public void setTheme(int theme) {
        // Before the board has a size, showPieces returns at once and the layout listener applies
        // the theme later.
        mTheme = theme;
        showPieces();
    }

    /**
     * The frame of the given width: square for layout type 0, three by four for type 1.
     */
    private static RectF frameFor(NumberPieceLayout layout, float width, float height) {
        // Laid out once on a unit square first, so a layout type set while laying out, as
        // StripPieceLayout does, is read before the frame's shape is chosen.
        layout.layout(new RectF(0, 0, 1, 1));
        float ratio = layout.getmLayoutType() == 1 ? 4f / 3f : 1f;
        // This is the largest frame of that ratio that fits, centred. E.g. a 1080 by 1500 board
        // with ratio 4/3 gives w = min(1080, 1125) = 1080 and h = 1440, leaving 30 pixels at the
        // top and bottom.
        float w = Math.min(width, height / ratio);
        float h = w * ratio;
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    private void loadBitmaps() {
        mBitmaps.clear();
        for (String path : mPhotos) {
            mBitmaps.add(decode(path, SAVE_WIDTH));
        }
    }

    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads bounds only: outWidth and outHeight are filled without decoding pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the halved image still keeps both sides at least size. E.g.
        // 4000 by 3000 at 1080 stops at 2, since 4000 / 4 = 1000 falls below 1080, and decodes
        // 2000 by 1500.
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Places one image view per piece on the board, each showing its photo.
     */
    private void showPieces() {
        // Nothing is placed until there are photos and the board has been laid out.
        if (mBoard == null || mPhotos.isEmpty() || mBoard.getWidth() == 0) {
            return;
        }
        // The board is rebuilt from scratch each time, so the old piece views and their listeners
        // go.
        mBoard.removeAllViews();
        NumberPieceLayout layout = createLayout(mPhotos.size(), mTheme);
        List<Border> pieces = layout.layout(frameFor(layout, mBoard.getWidth(),
                mBoard.getHeight()));
        float gap = mBoard.getWidth() * GAP_RATIO;
        for (int i = 0; i < pieces.size(); i++) {
            RectF r = pieces.get(i).getRect();
            ImageView piece = new ImageView(getContext());
            piece.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // With fewer photos than pieces the photos repeat in order; e.g. one photo fills every
            // piece of OnePieceLayout.
            piece.setImageBitmap(mBitmaps.get(i % mBitmaps.size()));
            // The tag carries the piece index for onClick.
            piece.setTag(i);
            piece.setOnClickListener(this);
            // Each piece shrinks by gap and shifts by half of it, so two neighbours leave a strip
            // of one gap between them and the frame's edge keeps half a gap.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Math.round(r.width() - gap), Math.round(r.height() - gap));
            params.leftMargin = Math.round(r.left + gap / 2f);
            params.topMargin = Math.round(r.top + gap / 2f);
            mBoard.addView(piece, params);
        }
    }

    /**
     * A tap on a piece opens the picker in replace mode; the photos already in the collage are
     * shown dimmed there.
     */
    @Override
    public void onClick(View v) {
        // checkClickable is inherited from the base fragment; the tap is ignored when it reports
        // false.
        if (!checkClickable(getActivity())) {
            return;
        }
        // The modulo maps a repeated piece back to its photo; with one photo, any piece gives
        // index 0.
        mReplaceIndex = ((Integer) v.getTag()) % mPhotos.size();
        Intent intent = new Intent(PICKER_ACTION);
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("SELECTION_TAG", 4);
        intent.putExtra("activity_replace", true);
        intent.putStringArrayListExtra("path_list", mPhotos);
        // Started from the activity rather than the fragment, so the request code reaches the
        // activity unchanged.
        getActivity().startActivityForResult(intent, REQUEST_REPLACE_PIECE);
    }

    @Override
    protected void onActionResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_REPLACE_PIECE && resultCode == Activity.RESULT_OK
                && data != null) {
            replacePiece(data.getStringExtra(CollageProcessActivity.PICTURE_PATH));
        }
    }

    private void replacePiece(String path) {
        // A path without a pending index, e.g. a second delivery of the same result, is ignored.
        if (path == null || mReplaceIndex < 0 || mReplaceIndex >= mPhotos.size()) {
            return;
        }
        mPhotos.set(mReplaceIndex, path);
        // The new photo is decoded right away so both the board and the saved image show it.
        mBitmaps.set(mReplaceIndex, decode(path, SAVE_WIDTH));
        mReplaceIndex = -1;
        showPieces();
    }

    /**
     * Draws the collage at SAVE_WIDTH: white gaps between the pieces, each photo centre-cropped
     * into its piece.
     */
    Bitmap render() {
        NumberPieceLayout layout = createLayout(mPhotos.size(), mTheme);
        // A height of twice the width never limits the frame, so it comes out 1080 wide: 1080 by
        // 1080 for type 0 and 1080 by 1440 for type 1.
        RectF frame = frameFor(layout, SAVE_WIDTH, SAVE_WIDTH * 2);
        // frameFor centres the frame in the 2160-pixel height; moving it to the origin makes it
        // fit the output bitmap exactly.
        frame.offsetTo(0, 0);
        Bitmap out = Bitmap.createBitmap(Math.round(frame.width()), Math.round(frame.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float gap = SAVE_WIDTH * GAP_RATIO;
        List<Border> pieces = layout.layout(frame);
        for (int i = 0; i < pieces.size(); i++) {
            Bitmap bitmap = mBitmaps.get(i % mBitmaps.size());
            // A photo that failed to decode leaves its piece white.
            if (bitmap == null) {
                continue;
            }
            RectF dst = new RectF(pieces.get(i).getRect());
            // The inset is half a gap on each side, matching the spacing on screen.
            dst.inset(gap / 2f, gap / 2f);
            canvas.drawBitmap(bitmap, centreCrop(bitmap, dst), dst, paint);
        }
        return out;
    }

    private static Rect centreCrop(Bitmap bitmap, RectF dst) {
        // The larger scale makes the photo cover the whole piece. E.g. a 2000 by 1500 bitmap into
        // a 540 by 540 piece gives scale 0.36 and a source rect from 250, 0 to 1750, 1500, cutting
        // 250 pixels off each side.
        float scale = Math.max(dst.width() / bitmap.getWidth(), dst.height() / bitmap.getHeight());
        int w = Math.round(dst.width() / scale);
        int h = Math.round(dst.height() / scale);
        int left = (bitmap.getWidth() - w) / 2;
        int top = (bitmap.getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private void save() {
        if (mPhotos.isEmpty()) {
            return;
        }
        try {
            // The output file and its folder come from FileUtil; a failure to write lands in the
            // catch and leaves the screen open.
            File file = FileUtil.saveBitmap(render(), FileUtil.getCreationsDir(), "Collage_");
            // The scan puts the collage into the media provider, so the gallery lists it.
            MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                    new String[] {file.getAbsolutePath()}, new String[] {"image/jpeg"}, null);
            Toast.makeText(getActivity(), R.string.collage_saved, Toast.LENGTH_SHORT).show();
            // The activity closes only after the write has succeeded.
            getActivity().finish();
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.collage_save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
