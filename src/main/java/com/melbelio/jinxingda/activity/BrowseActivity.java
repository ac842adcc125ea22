/*
 * Shows the photos or videos found in one directory as a thumbnail grid and lets the user open or
 * delete them. onCreate reads the directory from preferences under "path" and picks photo or video
 * mode from the "Mode" extra. EnumerateFiles then fills the static
 * GridViewHolder.mGridViewHolderList, and Sort reorders it before the adapter is attached. That
 * static list is the one store read by the click handlers, the adapter and the delete code, so any
 * rebuild of it must be followed by notifyDataSetChanged. A long press enters selection mode, in
 * which taps toggle IsSel and the Delete button removes the chosen files and rebuilds the list.
 */
package com.melbelio.jinxingda.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.bean.GridViewHolder;
import com.melbelio.jinxingda.utils.Common;
import com.melbelio.jinxingda.utils.MyPreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BrowseActivity extends BaseActivity implements View.OnClickListener {

    private GridView mGridView;
    private GridViewAdapter mGridViewAdpter;
    /**
     * Directory read from preferences; it is copied into mMyDeviceDir, which the first enumeration
     * and the rebuild after a delete both use.
     */
    private String mPath;
    /**
     * Reused by getSelectItem: it is created on the first call and cleared on each later one.
     */
    private ArrayList<String> mSelectItem;


    Button mBtnCancel;
    Button mBtnDelete;
    private Button mBtnSelectAll;
    private TextView mTvTitle;
    MyApplication mTheApp;
    /**
     * Holds either JPG or VIDEO and serves only as a mode tag compared with equals in
     * EnumerateFiles; it is never matched against file names.
     */
    String mBrowseFileExt;
    private String mMyDeviceDir;
    /**
     * True while long-press selection mode is on; it turns taps from opening files into toggling
     * selection, and makes the adapter draw the selection overlays.
     */
    boolean mIsDelSelMode = false;
    /**
     * Tracks which way the select-all button toggles next; cancelSelectMode clears it.
     */
    boolean mIsSelectAll = false;

    private final String JPG = "jpg";
    private final String VIDEO = "video.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        mTheApp = (MyApplication) getApplication();

        mPath = MyPreferenceManager.getString("path", MyApplication.mPath);

        // Views must be found before the title is set below, or mTvTitle would still be null.
        FindViews();

        String mode = getIntent().getStringExtra("Mode");
        // Only a "Video" value, in any case, selects video mode; a missing extra or any other
        // value falls back to photos.
        if (mode != null && mode.equalsIgnoreCase("Video")) {
            mBrowseFileExt = VIDEO;
            mTvTitle.setText(getString(R.string.video));
        } else {
            mBrowseFileExt = JPG;
            mTvTitle.setText(getString(R.string.picture));
        }

        // The adapter is built on the application context, and its inflater is obtained from that
        // context.
        mGridViewAdpter = new GridViewAdapter(mTheApp);

        mMyDeviceDir = mPath;

        // The list is filled and sorted before the adapter is attached, so the first layout
        // already shows the final order.
        EnumerateFiles(new File(mMyDeviceDir));
        Sort();

        mGridView.setAdapter(mGridViewAdpter);


    }


    /**
     * Orders the entries in reverse name order. Both names lose ".jpg", and rhs is compared to
     * lhs, so "b.jpg" comes before "a.jpg".
     */
    void Sort() {
        if (!GridViewHolder.mGridViewHolderList.isEmpty()) {
            Collections.sort(GridViewHolder.mGridViewHolderList, new Comparator<GridViewHolder>() {
                @Override
                public int compare(GridViewHolder lhs, GridViewHolder rhs) {

                    // Video names keep ".mp4" or ".avi" because only ".jpg" is stripped, so they
                    // sort by their full lowercase name, e.g. "b.mp4" comes before "a.mp4".
                    String s1 = lhs.Name.toLowerCase();
                    s1 = s1.replace(".jpg", "");

                    String s2 = rhs.Name.toLowerCase();
                    s2 = s2.replace(".jpg", "");

                    return s2.compareTo(s1);

                }
            });
        }
    }


    void FindViews() {
        mTvTitle = (TextView) findViewById(R.id.TvTitle);

        findViewById(R.id.BtnBack).setOnClickListener(this);

        mBtnCancel = (Button) findViewById(R.id.BtnCancel);
        mBtnCancel.setOnClickListener(this);

        mBtnDelete = (Button) findViewById(R.id.BtnDelete);
        mBtnDelete.setOnClickListener(this);

        mBtnSelectAll = (Button) findViewById(R.id.btn_select_all);
        mBtnSelectAll.setOnClickListener(this);

        mGridView = (GridView) findViewById(R.id.GridView);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the shared list directly, which matches the grid because
                // the adapter serves the same list in the same order.
                GridViewHolder Holder = GridViewHolder.mGridViewHolderList.get(position);
                // In selection mode a tap flips the item's IsSel and redraws the grid; otherwise
                // it opens the file.
                if (mIsDelSelMode) {
                    Holder.IsSel = !Holder.IsSel;
                    mGridViewAdpter.notifyDataSetChanged();
                } else {
                    OpenFile(Holder.Path, position);
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GridViewHolder Holder = GridViewHolder.mGridViewHolderList.get(position);
                // A long press both selects the pressed item and enters selection mode, showing
                // the Cancel, Delete and select-all buttons.
                Holder.IsSel = true;
                mIsDelSelMode = true;
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnDelete.setVisibility(View.VISIBLE);
                mBtnSelectAll.setVisibility(View.VISIBLE);
                mGridViewAdpter.notifyDataSetChanged();
                // Returning true consumes the event, so the same press does not also fire the
                // item-click listener.
                return true;
            }
        });
    }

    void OpenFile(String path, int position) {
        // Paths here come from EnumerateFiles, which keeps only names with a matching extension,
        // so idx is never -1.
        int idx = path.lastIndexOf('.');

        String ex = path.substring(idx);

        // The comparison ignores case, so "IMG.JPG" opens the photo preview with its position in
        // the sorted list; any extension other than .jpg, .mp4 or .avi does nothing.
        if (".jpg".equalsIgnoreCase(ex)) {
            Intent intent = new Intent(BrowseActivity.this, PhotoPreviewActivity.class);
            intent.putExtra("position", position);
            startActivity(intent);
        } else if (".mp4".equalsIgnoreCase(ex) || ".avi".equalsIgnoreCase(ex)){
            Intent intent = new Intent(BrowseActivity.this, StreamActivity.class);
            intent.putExtra("url", "file://" + path);
            intent.putExtra("orientation", true);
            startActivity(intent);
        }


    }


    /**
     * Returns the extension with its leading dot and original case, taken from the last dot, e.g.
     * "clip.tar.MP4" gives ".MP4"; callers compare it ignoring case.
     */
    public String GetFileEx(File file) {
        String name = file.getName();

        int idx = name.lastIndexOf('.');
        // file names without an extension have none to return
        if (idx < 0) {
            return "";
        }
        return name.substring(idx);
    }

    /**
     * Replaces the shared list with one entry for each regular file in the directory whose
     * extension fits the current mode; subdirectories are not entered.
     */
    public void EnumerateFiles(File Path) {
        // The list is cleared first, so each call replaces it instead of appending, and a missing
        // directory leaves it empty rather than stale.
        GridViewHolder.mGridViewHolderList.clear();

        File[] files = Path.listFiles();
        // the directory may not exist or be unreadable
        if (files == null) {
            return;
        }

        String ext;
        for (File file : files) {
            if (file.isFile()) {
                ext = GetFileEx(file);
                if (mBrowseFileExt.equals(JPG)) {
                    if (ext.equalsIgnoreCase(".jpg")) {
                        String strFileLen;
                        long iLen = file.length();
                        // Sizes under 1 MiB show in KB and others in MB, each with one decimal:
                        // 512000 bytes gives "500.0KB" and 3145728 gives "3.0MB". String.format
                        // uses the default locale, so the decimal separator may be a comma.
                        if (iLen < 1024 * 1024) {
                            strFileLen = String.format("%.1fKB", (float) iLen / 1024);
                        } else {
                            strFileLen = String.format("%.1fMB", (float) iLen / (1024 * 1024));
                        }
                        GridViewHolder Holder = new GridViewHolder();
                        Holder.Name = file.getName();
                        Holder.Size = strFileLen;
                        Holder.Path = file.getAbsolutePath();
                        // IsVideo decides how the adapter finds the thumbnail, and it makes delete
                        // also remove a sidecar thumbnail file.
                        Holder.IsVideo = false;
                        GridViewHolder.mGridViewHolderList.add(Holder);
                    }
                } else if (mBrowseFileExt.equals(VIDEO)) {
                    // Video mode accepts both .mp4 and .avi, and builds the size text the same way
                    // as for photos.
                    if (ext.equalsIgnoreCase(".mp4") || ext.equalsIgnoreCase(".avi")) {
                        String strFileLen;
                        long iLen = file.length();
                        if (iLen < 1024 * 1024) {
                            strFileLen = String.format("%.1fKB", (float) iLen / 1024);
                        } else {
                            strFileLen = String.format("%.1fMB", (float) iLen / (1024 * 1024));
                        }
                        GridViewHolder Holder = new GridViewHolder();
                        Holder.Name = file.getName();
                        Holder.Size = strFileLen;
                        Holder.Path = file.getAbsolutePath();
                        Holder.IsVideo = true;
                        GridViewHolder.mGridViewHolderList.add(Holder);
                    }
                }

            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnBack:
                // Back first leaves selection mode, and closes the activity only when no selection
                // is in progress.
                if (mIsDelSelMode) {
                    cancelSelectMode();
                } else {
                    finish();
                }
                break;
            case R.id.BtnCancel:
                cancelSelectMode();
                break;
            case R.id.BtnDelete:
                if (mIsDelSelMode) {
                    // getSelectItem rescans the list for IsSel entries; when none are selected, a
                    // toast is shown and break leaves the switch without opening the dialog.
                    int selSize = getSelectItem().size();
                    if (selSize == 0) {
                        Toast.makeText(this, getString(R.string.dialog_select), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    new AlertDialog.Builder(BrowseActivity.this)
                            .setMessage(getString(R.string.dialog_delete))
                            .setPositiveButton(getString(R.string.delete),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Only files that still exist are deleted; any
                                            // exception ends the loop early and is ignored, and
                                            // the rebuild below runs either way.
                                            try {
                                                for (int i = 0; i < GridViewHolder.mGridViewHolderList.size(); i++) {
                                                    GridViewHolder Holder = GridViewHolder.mGridViewHolderList.get(i);
                                                    if (Holder.IsSel) {

                                                        File file = new File(Holder.Path);

                                                        if (file.exists()) {
                                                            file.delete();
                                                            if (Holder.IsVideo) {
                                                                // The sidecar path drops the last three characters
                                                                // and adds "thm", e.g. "/d/a.mp4" gives "/d/a.thm";
                                                                // this relies on both video extensions having three
                                                                // letters.
                                                                String StrPath = Holder.Path.substring(0, Holder.Path.length() - 3);
                                                                File rm = new File(StrPath + "thm");
                                                                if (rm.exists()) {
                                                                    rm.delete();
                                                                }
                                                            }
                                                        }

                                                    }
                                                }


                                            } catch (Exception e) {

                                            }
                                            // The list is rebuilt from disk rather than edited in
                                            // place, so it shows whichever deletions actually
                                            // succeeded; then selection mode is left and the grid
                                            // is redrawn.
                                            EnumerateFiles(new File(mMyDeviceDir));
                                            Sort();
                                            mIsDelSelMode = false;
                                            mBtnDelete.setVisibility(View.INVISIBLE);
                                            mBtnCancel.setVisibility(View.INVISIBLE);
                                            mBtnSelectAll.setVisibility(View.INVISIBLE);
                                            mGridViewAdpter.notifyDataSetChanged();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();

                }
                break;
            case R.id.btn_select_all:
                // Select all acts only in selection mode. It alternates between selecting every
                // entry and clearing them all, and relabels the button to match.
                if (mIsDelSelMode) {
                    if (mIsSelectAll) {
                        mIsSelectAll = false;
                        for (GridViewHolder holder : GridViewHolder.mGridViewHolderList) {
                            holder.IsSel = false;
                        }
                        mBtnSelectAll.setText(getString(R.string.select_all));
                        mGridViewAdpter.notifyDataSetChanged();
                    } else {
                        mIsSelectAll = true;
                        for (GridViewHolder holder : GridViewHolder.mGridViewHolderList) {
                            holder.IsSel = true;
                        }
                        mBtnSelectAll.setText(getString(R.string.inverse));
                        mGridViewAdpter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    // 获取选择到得条目
    private ArrayList<String> getSelectItem() {
        // Returns the paths of the selected entries in list order; the same list instance is
        // returned each time, so a caller that keeps it sees it change on the next call.
        if (mSelectItem == null) {
            mSelectItem = new ArrayList<>();
        }
        mSelectItem.clear();
        for (GridViewHolder holder : GridViewHolder.mGridViewHolderList) {
            if (holder.IsSel) {
                mSelectItem.add(holder.Path);
            }
        }
        return mSelectItem;
    }

    // 取消选择模式
    private void cancelSelectMode() {
        // Both flags and the button label are reset, so the next long press starts in the
        // not-all-selected state.
        mIsDelSelMode = false;
        mIsSelectAll = false;
        mBtnSelectAll.setText(getString(R.string.select_all));
        mBtnCancel.setVisibility(View.INVISIBLE);
        mBtnDelete.setVisibility(View.INVISIBLE);
        mBtnSelectAll.setVisibility(View.INVISIBLE);
        // 重置选择
        for (int i = 0; i < GridViewHolder.mGridViewHolderList.size(); i++) {
            GridViewHolder Holder = GridViewHolder.mGridViewHolderList.get(i);
            Holder.IsSel = false;
        }
        mGridViewAdpter.notifyDataSetChanged();
    }


    /**
     * Serves the shared static list to the grid; item ids are simply positions.
     */
    public class GridViewAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public GridViewAdapter(Context context) {
            this.context = context;
            mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return GridViewHolder.mGridViewHolderList.size();
        }

        @Override
        public final Object getItem(int position) {
            return GridViewHolder.mGridViewHolderList.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder Holder = GridViewHolder.mGridViewHolderList.get(position);

            // Recycled views are reused, so every overlay's visibility is set on each call below
            // rather than only when the view is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.browse_grid_item, null);
            }

            ImageView ImgThumb = (ImageView) convertView.findViewById(R.id.ImgThumb);
            ImageView ImgBackGround = (ImageView) convertView.findViewById(R.id.iv_selected_back);
            ImageView ImgSelected = (ImageView) convertView.findViewById(R.id.iv_selected);
            ImageView ImgPlay = (ImageView) convertView.findViewById(R.id.iv_play);

            TextView tvName = (TextView) convertView.findViewById(R.id.Name);
            tvName.setText(Holder.Name);

            if (Holder.IsVideo) {
                ImgPlay.setVisibility(View.VISIBLE);
                // Video thumbnails come from the sidecar ".thm" file beside the video, with its
                // path built as in the delete code; if that file is absent or cannot be decoded,
                // the videothumb drawable is shown.
                String StrPath = Holder.Path.substring(0, Holder.Path.length() - 3);
                Bitmap ThumbMap = BitmapFactory.decodeFile(StrPath + "thm");
                if (ThumbMap != null) {
                    ImgThumb.setImageBitmap(ThumbMap);
                } else {
                    ImgThumb.setImageResource(R.drawable.videothumb);
                }
            } else {
                // Photos are decoded through Common.GetImageThumbnail; a null result falls back to
                // the same videothumb drawable.
                Bitmap bm = Common.GetImageThumbnail(Holder.Path, 108, 87);
                ImgPlay.setVisibility(View.GONE);
                if (bm != null) {
                    ImgThumb.setImageBitmap(bm);
                } else {
                    ImgThumb.setImageResource(R.drawable.videothumb);
                }
            }

            if (mIsDelSelMode) {
                ImgBackGround.setVisibility(View.VISIBLE);
            } else {
                ImgBackGround.setVisibility(View.INVISIBLE);
            }

            // The check mark needs both selection mode and IsSel, so leftover IsSel flags stay
            // hidden outside the mode.
            if (mIsDelSelMode && Holder.IsSel) {
                ImgSelected.setVisibility(View.VISIBLE);
            } else {
                ImgSelected.setVisibility(View.INVISIBLE);
            }

            // The tag holds the entry drawn in this view.
            convertView.setTag(Holder);

            return convertView;
        }


    }

    @Override
    public void onBackPressed() {
        // Back leaves selection mode first, as the title-bar back button does.
        if (mIsDelSelMode) {
            cancelSelectMode();
        }else super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // On return from another activity the selection is cleared; the list is not read from disk
        // again here.
        cancelSelectMode();
        super.onRestart();
    }

    /**
     * 获取视频缩略图
     */
    public Bitmap getVideoThumbnail(String filePath) {
        // Takes a frame straight from the video with MediaMetadataRetriever. A bad path or
        // unreadable file leaves the result null, and the retriever is released in finally whether
        // or not decoding worked.
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static Bitmap getVideoThumb(String path, int kind) {
        // Delegates to ThumbnailUtils.createVideoThumbnail, where kind picks a size class such as
        // MediaStore.Images.Thumbnails.MINI_KIND or FULL_SCREEN_KIND; the result may be null.
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }

    public static Bitmap getFullScreenVideoThumb(String path) {
        return getVideoThumb(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
    }
}
