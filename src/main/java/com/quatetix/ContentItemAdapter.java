/*
 * Fills a list with ContentInfo rows, each inflated from bookshelf_content_list. For every row it
 * shows the name, a progress bar, the read and operation buttons and a checkbox according to three
 * things: whether the item is a directory, its download status, and whether checkboxes are shown.
 * The item list belongs to the caller and is changed here, because ticking a checkbox writes the
 * checked state back into the ContentInfo. Each getView call also stores its ViewHolder at the
 * row's position in viewHolderList, so callers can reach the row controls through getHolders. Two
 * helpers give a directory icon or the default.png asset as a bitmap.
 */
package com.quatetix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xhrd.bsls.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContentItemAdapter extends BaseAdapter {
    /**
     * Holds the caller's list itself, not a copy, so changes made on either side show up in the
     * other.
     */
    private ArrayList<ContentInfo> m_contentInfoList = new ArrayList<ContentInfo>();
    private LayoutInflater mInflater = null;
    private Context m_context;
    /**
     * Filled only by getView. Its size grows to one more than the highest position drawn so far.
     */
    private ArrayList<ContentItemViewHolder> viewHolderList;

    public ContentItemAdapter(Context context, ArrayList<ContentInfo> contentInfoList) {
        m_context = context;
        mInflater = LayoutInflater.from(context);
        m_contentInfoList = contentInfoList;
        // The capacity argument creates no elements, so the padding loop in getView is needed
        // before set(position) can work.
        viewHolderList = new ArrayList<ContentItemAdapter.ContentItemViewHolder>(contentInfoList.size());
    }

    public ArrayList<ContentItemViewHolder> getHolders(){
        return viewHolderList;
    }

    @Override
    public int getCount() {
        return m_contentInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list. For any other list, an out-of-range position throws
        // from get.
        return m_contentInfoList.isEmpty() ? null : m_contentInfoList
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int m_position;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused. Every call inflates a new row, so each holder and listener
        // is new.
        View view = mInflater.inflate(R.layout.bookshelf_content_list, null);

        ContentItemViewHolder holder = new ContentItemViewHolder(m_contentInfoList.get(position));

        holder.view = view;

        holder.prgBar = (ProgressBar) view
                .findViewById(R.id.ProgressBarDownload);
        // Progress is set for every row, but the bar is then hidden for directories and for
        // statuses other than waiting to be shown as active or paused.
        holder.prgBar.setProgress(m_contentInfoList.get(position)
                .getProgress());
        holder.txtDownloadStatus = (TextView) view
                .findViewById(R.id.TextViewDownloadStatus);
        holder.btnRead = (Button) view
                .findViewById(R.id.ImageButtonRead);
        holder.btnOperation = (Button) view
                .findViewById(R.id.ImageButtonOperation);

        holder.txtContentName = (TextView) view
                .findViewById(R.id.TextViewContentName);
        holder.checkBox = (CheckBox) view.findViewById(R.id.CheckBoxEdit);

        // Directory rows show the product name and skip the download-status branches altogether.
        if (m_contentInfoList.get(position).getIsDirectory()) {
            holder.txtContentName.setText(
                    m_contentInfoList.get(position).getProductName());
            holder.prgBar.setVisibility(View.GONE);

        } else {
            System.out.println("getIsDirectory==false");
            // 对下载任务的状态进行显示
            if (m_contentInfoList.get(position).getStatus() == ContentInfo.DOWN_WAIT) {
                holder.btnOperation.setBackgroundResource(R.drawable.waiting_download);

                holder.prgBar.setVisibility(View.GONE);
                holder.btnRead.setVisibility(View.GONE);

                holder.txtDownloadStatus.setText("等待中");

            } else if (m_contentInfoList.get(position).getStatus() == ContentInfo.DOWN_ING) {
                holder.btnOperation.setBackgroundResource(R.drawable.stop_download);
                holder.prgBar.setVisibility(View.VISIBLE);
                holder.btnRead.setVisibility(View.GONE);
                holder.txtDownloadStatus.setText("下载中...");
            } else if (m_contentInfoList.get(position).getStatus() == ContentInfo.DOWN_PAUSE) {
                holder.btnOperation.setBackgroundResource(R.drawable.start_download);
                holder.prgBar.setVisibility(View.VISIBLE);
                holder.btnRead.setVisibility(View.GONE);
                holder.txtDownloadStatus.setText("下载暂停");
            } else if (m_contentInfoList.get(position).getStatus() == ContentInfo.DOWN_DONE) {
                // For a finished download, whether the read button shows is left to the checkbox
                // block below.
                holder.btnOperation.setBackgroundResource(R.drawable.download_complete);
                holder.prgBar.setVisibility(View.GONE);
                holder.txtDownloadStatus.setText("");
            } else if (m_contentInfoList.get(position).getStatus() == ContentInfo.DOWN_FAIL) {
                holder.btnOperation.setBackgroundResource(R.drawable.start_download);
                holder.prgBar.setVisibility(View.GONE);
                holder.btnRead.setVisibility(View.GONE);
                holder.txtDownloadStatus.setText("下载失败");
            } else if (m_contentInfoList.get(position).getStatus() == ContentInfo.DOWN_ERROR_RES) {
                holder.btnOperation.setBackgroundResource(R.drawable.fail_download);
                holder.prgBar.setVisibility(View.GONE);
                holder.btnRead.setVisibility(View.GONE);
                holder.txtDownloadStatus.setText("资源错误");
            }
            // text的显示条件与状态无关
            holder.txtContentName.setText(
                    m_contentInfoList.get(position).getContentName());
        }

        // Set before the listener is attached, so restoring the state does not fire
        // onCheckedChanged.
        holder.checkBox.setChecked(m_contentInfoList.get(position).getIsChecked());

        // With checkboxes hidden, only finished downloads show the read button. In edit mode the
        // read button is hidden for every row.
        if (m_contentInfoList.get(position).getisShowCheckBox() == false) {
            System.out.println("check_false");

            holder.checkBox.setVisibility(View.GONE);

            if (ContentInfo.DOWN_DONE == m_contentInfoList.get(position).getStatus())
                holder.btnRead.setVisibility(View.VISIBLE);
        } else {
            System.out.println("check_true");

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.btnRead.setVisibility(View.GONE);
        }

        view.setTag(holder);

        // The listener keeps this call's position and writes the ticked state into the matching
        // ContentInfo.
        holder.checkBox
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        Log.i("", "OnCheckedChangeListener");
                        if (isChecked) {
                            m_contentInfoList.get(position)
                                    .setIsChecked(true);
                            System.out.println("isChecked+m_contentInfoList"
                                    + m_contentInfoList.get(position)
                                    .getContentName());
                        } else {
                            m_contentInfoList.get(position).setIsChecked(
                                    false);

                        }
                    }
                });
        // Directory rows never pass through the status branches, so this is their only button
        // background.
        if (m_contentInfoList.get(position).getIsDirectory()) {
            holder.btnOperation.setBackgroundResource(R.drawable.directory);
        }
        // 按位置存放，未建的行为 null
        while (viewHolderList.size() <= position)
            viewHolderList.add(null);
        // If position 3 is drawn first into an empty list, four nulls are added for indices 0 to
        // 3, and index 3 then gets this holder.
        viewHolderList.set(position, holder);
        return view;
    }

    public Bitmap getlocalBitmap(ContentInfo cInfo) {
        // Directories get a drawable resource, and all other items get the default.png asset.
        if (cInfo.getIsDirectory())
            return BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.directory);
        else
            return getdefaultBitmap();
    }

    public Bitmap getdefaultBitmap() {
        AssetManager assets = m_context.getAssets();
        Bitmap bitmap = null;
        try {
            // Returns null if the asset cannot be opened. The stream is closed only after a
            // successful decode call.
            InputStream is = assets.open("default.png");
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * An inner class, so each holder is tied to its adapter. Its fields are package-private and
     * are read through getHolders.
     */
    public class ContentItemViewHolder {
        TextView txtContentName;
        Button btnRead;
        Button btnOperation;
        CheckBox checkBox;
        ImageView image;
        TextView txtDownloadStatus;
        ProgressBar prgBar;
        ContentInfo cInfo;
        View view;

        public ContentInfo getCInfo() {
            return cInfo;
        }

        public void setCInfo(ContentInfo cInfo) {
            this.cInfo = cInfo;
        }

        public ContentItemViewHolder(ContentInfo cInfo) {
            this.cInfo = cInfo;
        }
    }
}
