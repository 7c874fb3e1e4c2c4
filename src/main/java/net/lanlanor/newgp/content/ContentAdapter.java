/*
 * Feeds a ListView whose row 0 is a header of shortcut buttons and a search bar, and whose other
 * rows each show one ContentItem with image, title, summary, play count and vote counters. getView
 * inflates and wires a layout only when no recycled view is passed in, keeping the child views in
 * a holder set as the view's tag, and on reuse reads that holder back. Content rows are rebound
 * from the item at that position on every call, while the header only refreshes its search text.
 * Every header action first checks the VPN connection level and shows a hint dialog instead when
 * it is not connected. Vote taps raise the shown count at once and send the vote through
 * ContentApi.
 */
package net.lanlanor.newgp.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.activities.GoogleSearchActivity;
import net.lanlanor.newgp.activities.adapter.MainViewPager;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.model.ContentItem;
import net.lanlanor.newgp.views.DialogUtils;

public class ContentAdapter extends BaseAdapter {

	/**
	 * Used only as an argument to the hint dialog shown when the VPN is not connected.
	 */
	MainViewPager viewPager;
	Context context;
	/**
	 * The constructor stores the caller's list itself, so clear and addItem change that same list.
	 * Index 0 stands for the header row and is never displayed, but getView still reads its
	 * playFlag.
	 */
	List<ContentItem> items;

	public ContentAdapter(Context context, ArrayList<ContentItem> items, MainViewPager viewPager) {
		super();
		this.context = context;
		this.items = items;
		this.viewPager = viewPager;
	}
	
	/**
	 * True only at LEVEL_CONNECTED; any other level counts as not connected.
	 */
	private boolean isVpnConnected() {
		return VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
	}
	
	/**
	 * Shown by each header action when isVpnConnected is false, in place of opening anything.
	 */
	private void showVpnHint() {
		DialogUtils.showHint(context, R.string.vpn_hint, R.string.first_connect_vpn,viewPager);
	}

	/**
	 * Neither clear nor addItem calls notifyDataSetChanged, so the list view redraws only when the
	 * caller notifies it.
	 */
	public void clear() {
		items.clear();
	}

	public void addItem(ContentItem contentItem) {
		if (items != null) {
			items.add(contentItem);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are inserted before a row.
		return position;
	}

	@Override
	public int getViewTypeCount(){
		// Two layouts, header and content; getItemViewType must return only 0 or 1 so the ListView
		// recycles each row into a view of the matching layout.
		return 2;
	}
	
	// the first row is the shortcut/search header, all others are content items
	@Override
	public int getItemViewType(int position) {
		if(position==0){
			return 0;
		}else{
			return 1;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = null;
		BigViewHolder bigViewHolder = null;
		GoogleViewHolder googleViewHolder = null;
		
		int itemType = getItemViewType(position);
		// Read before the type switch, so the list needs an entry at position 0 as well, even
		// though the header shows none of its fields.
		int playFlag = items.get(position).playFlag;
		
		// With nothing to recycle, inflate the layout for this type, look up the child views once
		// and keep them in a holder set as the view's tag.
		if(convertView==null){
			switch(itemType){
			case 0:
				view = LayoutInflater.from(context).inflate(R.layout.maintab_content_google_listitem, null);
				googleViewHolder = new GoogleViewHolder();
				
				googleViewHolder.facebook = (LinearLayout)view.findViewById(R.id.maintab_content_icon_facebook);
				googleViewHolder.youtube = (LinearLayout)view.findViewById(R.id.maintab_content_icon_youtube);
				googleViewHolder.gmail = (LinearLayout)view.findViewById(R.id.maintab_content_icon_gmail);
				googleViewHolder.twitter = (LinearLayout)view.findViewById(R.id.maintab_content_icon_twitter);
				googleViewHolder.googlePlus = (LinearLayout)view.findViewById(R.id.maintab_content_icon_googleplus);
				googleViewHolder.searchLayout = (LinearLayout)view.findViewById(R.id.maintab_content_search_layout);
				
				// Shows the first comma-separated entry of the stored hot-search string as the
				// search bar's text; for "a,b" the bar shows "a". A missing or empty value clears
				// the text.
				String googletodayhot = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("googletodayhot", null);
				TextView textView = (TextView)view.findViewById(R.id.maintab_content_search_textview);
				if(googletodayhot==null||"".equals(googletodayhot)){
					textView.setText(null);
				}else{
					textView.setText(googletodayhot.split(",")[0]);
				}
				
				// Listeners are attached only at inflation; a recycled header keeps them, since
				// they use no row data.
				googleViewHolder.facebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isVpnConnected()){
							Uri uri = Uri.parse("https://m.facebook.com");
						 	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						 	context.startActivity(intent);
						}else{
							showVpnHint();
						}
					}
				});
				
				googleViewHolder.youtube.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isVpnConnected()){
							Uri uri = Uri.parse("https://m.youtube.com");
						 	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						 	context.startActivity(intent);
						}else{
							showVpnHint();
						}
					}
				});
				
				googleViewHolder.gmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isVpnConnected()){
							Uri uri = Uri.parse("https://mail.google.com");
						 	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						 	context.startActivity(intent);
						}else{
							showVpnHint();
						}
					}
				});
				
				googleViewHolder.twitter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isVpnConnected()){
							Uri uri = Uri.parse("https://mobile.twitter.com");
						 	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						 	context.startActivity(intent);
						}else{
							showVpnHint();
						}
					}
				});
				
				googleViewHolder.googlePlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isVpnConnected()){
							Uri uri = Uri.parse("https://plus.google.com");
						 	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						 	context.startActivity(intent);
						}else{
							showVpnHint();
						}
					}
				});
				
				// Reads the preference again at tap time instead of using the shown text, so the
				// search screen receives the full, current string with all its entries as an
				// extra; an empty string is passed on too, since only null is skipped.
				googleViewHolder.searchLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(isVpnConnected()){
							Intent intent = new Intent(context,GoogleSearchActivity.class);
							String googletodayhot = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("googletodayhot", null);
							if(googletodayhot!=null){
								intent.putExtra("googletodayhot", googletodayhot);
							}
							context.startActivity(intent);
						}else{
							showVpnHint();
						}
					}
				});
				
				view.setTag(googleViewHolder);
				break;
			case 1:
				view = LayoutInflater.from(context).inflate(R.layout.maintab_content_big_listitem, null);
				bigViewHolder = new BigViewHolder();
				bigViewHolder.imageLayout = (FrameLayout)view.findViewById(R.id.maintab_content_big_listitem_img_layout);
				bigViewHolder.image = (ScaleImageView) view.findViewById(R.id.maintab_content_big_listitem_img);
	            bigViewHolder.startPlayIcon = (ImageView)view.findViewById(R.id.maintab_content_big_listitem_startplay);
	            bigViewHolder.title = (TextView) view.findViewById(R.id.maintab_content_big_listitem_title);
	            bigViewHolder.summary = (TextView) view.findViewById(R.id.maintab_content_big_listitem_summary);
	            bigViewHolder.playtimes = (TextView) view.findViewById(R.id.maintab_content_big_listitem_playtimes);
	            bigViewHolder.up = (TextView) view.findViewById(R.id.maintab_content_big_listitem_up);
	            bigViewHolder.down = (TextView) view.findViewById(R.id.maintab_content_big_listitem_down);
	            bigViewHolder.upHint = (ImageView) view.findViewById(R.id.maintab_content_big_listitem_up_hint);
	            bigViewHolder.downHint = (ImageView) view.findViewById(R.id.maintab_content_big_listitem_down_hint);
	            
	            view.setTag(bigViewHolder);
				break;
			}
		}else{
			// The tag set at inflation gives the holder back; because getItemViewType separates
			// the two layouts, the cast matches the recycled view's type.
			view = convertView;
			switch(itemType){
			case 0:
				googleViewHolder = (GoogleViewHolder)view.getTag();
				
				// Refreshed on reuse too, so a changed preference shows up without inflating the
				// header again.
				String googletodayhot = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("googletodayhot", null);
				TextView textView = (TextView)view.findViewById(R.id.maintab_content_search_textview);
				if(googletodayhot==null||"".equals(googletodayhot)){
					textView.setText(null);
				}else{
					textView.setText(googletodayhot.split(",")[0]);
				}
				
				break;
			case 1:
				bigViewHolder = (BigViewHolder)view.getTag();
				break;
			}
		}
        
		// Binding runs for fresh and recycled views alike; the header has nothing per row to bind.
		switch(itemType){
		case 0:
			break;
		case 1:
			final int id = items.get(position).id;
			String title = items.get(position).title;
            String summary = items.get(position).summary;
            String playtimes = Integer.toString(items.get(position).playtimes);
            final int upCount = items.get(position).upCount;
            final int downCount = items.get(position).downCount;
            
            // playFlag 1 shows the play icon; any other value hides it, which also clears an icon
            // left by a recycled row.
            if(playFlag==1){
            	bigViewHolder.startPlayIcon.setVisibility(View.VISIBLE);
            }else{
            	bigViewHolder.startPlayIcon.setVisibility(View.GONE);
            }
            
            // Recycled rows are reset, so an empty title or summary never shows another row's text.
            if (!"".equals(title)){
            	bigViewHolder.title.setText(title);
            } else {
            	bigViewHolder.title.setText(null);
            }
            
            // An empty summary hides its view and collapses its space instead of leaving a blank
            // line.
            if (!"".equals(summary)){
            	bigViewHolder.summary.setVisibility(View.VISIBLE);
            	bigViewHolder.summary.setText(summary);
            } else {
            	bigViewHolder.summary.setVisibility(View.GONE);
            }
            
            bigViewHolder.playtimes.setText(playtimes);
            bigViewHolder.up.setText(Integer.toString(upCount));
            bigViewHolder.down.setText(Integer.toString(downCount));
            
            String imgUrl = items.get(position).imageUrl;
            // A null or empty URL hides the whole image frame; otherwise Glide loads it
            // center-cropped with a cross-fade, shows the placeholder drawable until it arrives
            // and keeps the source download in its disk cache.
            if("".equals(imgUrl)||imgUrl==null){
            	bigViewHolder.imageLayout.setVisibility(View.GONE);
            }else{
            	bigViewHolder.imageLayout.setVisibility(View.VISIBLE);
            	Glide.with(context).load(items.get(position).imageUrl).centerCrop().crossFade().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).placeholder(R.drawable.big_content_default).into(bigViewHolder.image);
            }
            
            // Final copy of the holder so the anonymous listeners below can reach the counter
            // views.
            final BigViewHolder captured = bigViewHolder;
            
            // Each bind installs a fresh listener whose count starts at the item's upCount; with
            // upCount 5, three taps show 6, 7, 8, but a later rebind shows 5 again because the
            // item itself is never updated. Every tap also sends its own vote request.
            bigViewHolder.upHint.setOnClickListener(new View.OnClickListener(){
            	int count = upCount;
				@Override
				public void onClick(View v) {
					count = count + 1;
					captured.up.setText(Integer.toString(count));
					ContentApi contentApi = new ContentApi(context);
					contentApi.voteUp(id);
				}
			});
            
            // Same scheme as the up listener, starting from downCount and calling voteDown.
            bigViewHolder.downHint.setOnClickListener(new View.OnClickListener(){
            	int count = downCount;
				@Override
				public void onClick(View v) {
					count = count + 1;
					captured.down.setText(Integer.toString(count));
					ContentApi contentApi = new ContentApi(context);
					contentApi.voteDown(id);
				}
			});
            
            break;
		}
		
		return view;
	}
	
    /**
     * Caches a content row's child views so rebinding skips repeated findViewById calls.
     */
    static class BigViewHolder{
    	FrameLayout imageLayout;
		ScaleImageView image;
        ImageView startPlayIcon;
        TextView title;
        TextView summary;
        TextView playtimes;
        TextView up;
        TextView down;
        ImageView upHint;
        ImageView downHint;
    }
    
    /**
     * The six tappable header areas, filled once when the header is inflated.
     */
    static class GoogleViewHolder{
    	LinearLayout facebook;
    	LinearLayout youtube;
    	LinearLayout gmail;
    	LinearLayout twitter;
    	LinearLayout googlePlus;
    	LinearLayout searchLayout;
    }
}
