/*
 * Renders a list of AboutUsInfo entries, inflating one row per position with a title, content text
 * and an arrow whose drawable and the content's visibility follow that entry's expanded flag. The
 * list given to the constructor is kept by reference, so getCount and getView reflect later
 * changes to it once the list view refreshes. Each built row's holder is recorded in
 * viewHolderList at its position.
 */
package com.quatetix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xhrd.bsls.R;

import java.util.ArrayList;

public class AboutUsListAdapter extends BaseAdapter
{
	private Context m_context;
	
	private LayoutInflater mInflater = null;
	
	private ArrayList<AboutUsViewHolder> viewHolderList;
	

	private ArrayList<AboutUsInfo> m_contentInfoList;
	
	public AboutUsListAdapter(Context context, ArrayList<AboutUsInfo> aboutUsInfoList)
	{
		m_context = context;
		mInflater = LayoutInflater.from(context); 
		m_contentInfoList = aboutUsInfoList;
		// The capacity only presizes storage; the list still starts empty and getView pads it on
		// demand.
		viewHolderList = new ArrayList<AboutUsViewHolder>(aboutUsInfoList.size());
	}
	
	private int m_position;
	
	/**
	 * Whether the row at index is shown expanded, as its AboutUsInfo says.
	 */
	public boolean isExpanded(int index)
	{
		return m_contentInfoList.get(index).getIsExpanded();
	}
	
	@Override
	public int getCount() {
		return m_contentInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list yields null; on a non-empty list an out-of-range position throws.
		return m_contentInfoList.isEmpty() ? null : m_contentInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so convertView is never used.
		View v = mInflater.inflate(R.layout.about_us_list, null);

		AboutUsViewHolder viewHolder = new AboutUsViewHolder();
		viewHolder.titleTextView = (TextView) v.findViewById(R.id.TextViewTitle);
		viewHolder.titleTextView.setText(m_contentInfoList.get(position).getTitle());
		
		viewHolder.contentTextView = (TextView) v.findViewById(R.id.TextViewContent);
		viewHolder.contentTextView.setText(m_contentInfoList.get(position).getContent());
		
		viewHolder.expandImageView = (ImageView) v.findViewById(R.id.ImageViewExpand);
		if(true == m_contentInfoList.get(position).getIsExpanded())
		{
			viewHolder.expandImageView.setBackgroundResource(R.drawable.aboutus_bar_expanded);
			viewHolder.contentTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.expandImageView.setBackgroundResource(R.drawable.aboutus_bar_normal);
			viewHolder.contentTextView.setVisibility(View.GONE);
		}
		
		// 按位置存放，未建的行为 null
		while(viewHolderList.size() <= position)
			viewHolderList.add(null);
		// Padding with null first lets set work at any position, e.g. position 3 on an empty list
		// adds four nulls, then replaces index 3.
		viewHolderList.set(position, viewHolder);
		
		return v;
	}
	
	public class AboutUsViewHolder{
		TextView titleTextView;
		TextView contentTextView;
		ImageView expandImageView;
	}

}
