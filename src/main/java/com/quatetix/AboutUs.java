/*
 * Shows an about screen of six collapsible sections, each a title row whose click toggles its body
 * text and swaps the arrow image between a normal and an expanded drawable. onCreate loads the
 * layout, wires the bottom menu through initMenu, then builds one AboutUsItem per section and
 * stores it in aboutUsItemList at a fixed index that its click listener later reads back. The last
 * section's body is built at runtime from the installed package's versionName plus identifiers
 * read from ConfigInfo. A Handler maps several literal message codes to dismissing myDialog and,
 * for three of them, showing a one-button notice dialog.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xhrd.bsls.R;

import java.util.ArrayList;

public class AboutUs extends Activity 
{
	/**
	 * Header text, filled from ConfigInfo.getMainTitle() in onCreate.
	 */
	private TextView myText;
	private TextView tvAboutSoftware;
	private TextView tvAdv;
	
	//主菜单子菜单
	private ImageButton btn_mybookshelf;
	private ImageButton btn_mysubscrition;
	private ImageButton btn_aboutus;
	private ImageButton btn_latestNews;
	private ImageButton btn_imageswitch;
	
	private ArrayList<AboutUsInfo> aboutUsInfoList = new ArrayList<AboutUsInfo>();
	
	/**
	 * Indexed by section position 0 to 5; each click listener looks its item up by index, so the
	 * order of the add calls in onCreate must match the index each listener uses.
	 */
	private ArrayList<AboutUsItem> aboutUsItemList = new ArrayList<AboutUs.AboutUsItem>();
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android throws if a window feature is requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	setContentView(R.layout.about_us);
	    	
	    	// Runs after setContentView so that findViewById can see the menu buttons in the
	    	// inflated layout.
	    	initMenu();
	    	
	    	myText=(TextView)findViewById(R.id.TextViewUserName);
			myText.setText(ConfigInfo.getMainTitle());
			
			tvAboutSoftware = (TextView)findViewById(R.id.TextViewAbout);
			tvAboutSoftware.setText(this.getString(R.string.aboutus_fvintrduce));
			
			// Each section repeats one pattern: create the holder, store it at its index, bind
			// title, arrow, body and row layout, hide the body, then attach a toggle listener to
			// the row.
			AboutUsItem item_0 = new AboutUsItem();
			
			// add(index, item) only works when index equals the current size; the list starts
			// empty, so adding out of order would throw IndexOutOfBoundsException.
			aboutUsItemList.add(0, item_0);
			
			item_0.title = (TextView)findViewById(R.id.TextViewTitle01);
			item_0.title.setText( "个人信息" );
			
			item_0.arrow = (ImageView) findViewById(R.id.ImageView01);
			
			item_0.body = (TextView)findViewById(R.id.TextViewContent01);
			item_0.body.setText(this.getString(R.string.aboutus_tips));
			// Bodies start collapsed; the arrow's first drawable comes from the layout, since
			// nothing here sets it before the first click.
			item_0.body.setVisibility(View.GONE);
			
			item_0.ll = (LinearLayout) findViewById(R.id.LinearLayout01);
			item_0.ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A visible body is hidden and the arrow set to the normal bar; any other
					// state, including INVISIBLE, counts as collapsed and is shown with the
					// expanded bar.
					if(aboutUsItemList.get(0).body.getVisibility() == View.VISIBLE)
					{
						aboutUsItemList.get(0).body.setVisibility(View.GONE);
						aboutUsItemList.get(0).arrow.setBackgroundResource(R.drawable.aboutus_bar_normal);
					}
					else
					{
						aboutUsItemList.get(0).body.setVisibility(View.VISIBLE);
						aboutUsItemList.get(0).arrow.setBackgroundResource(R.drawable.aboutus_bar_expanded);
					}
				}
			});
			
			AboutUsItem item_1 = new AboutUsItem();
			
			aboutUsItemList.add(1, item_1);
			
			item_1.title = (TextView)findViewById(R.id.TextViewTitle02);
			item_1.title.setText("印象概述");
			
			item_1.arrow = (ImageView) findViewById(R.id.ImageView02);
			
			item_1.body = (TextView)findViewById(R.id.TextViewContent02);
			item_1.body.setText(this.getString(R.string.aboutus_aboutruide));
			item_1.body.setVisibility(View.GONE);
			
			item_1.ll = (LinearLayout) findViewById(R.id.LinearLayout02);
			item_1.ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(aboutUsItemList.get(1).body.getVisibility() == View.VISIBLE)
					{
						aboutUsItemList.get(1).body.setVisibility(View.GONE);
						aboutUsItemList.get(1).arrow.setBackgroundResource(R.drawable.aboutus_bar_normal);
					}
					else
					{
						aboutUsItemList.get(1).body.setVisibility(View.VISIBLE);
						aboutUsItemList.get(1).arrow.setBackgroundResource(R.drawable.aboutus_bar_expanded);
					}
				}
			});
			
			AboutUsItem item_2 = new AboutUsItem();
			
			aboutUsItemList.add(2, item_2);
			
			item_2.title = (TextView)findViewById(R.id.TextViewTitle03);
			item_2.title.setText("初露锋芒的网络时代（2006——2008）");
			
			item_2.arrow = (ImageView) findViewById(R.id.ImageView03);
			
			item_2.body = (TextView)findViewById(R.id.TextViewContent03);
			item_2.body.setText(this.getString(R.string.aboutus_copyrights));
			item_2.body.setVisibility(View.GONE);
			
			item_2.ll = (LinearLayout) findViewById(R.id.LinearLayout03);
			item_2.ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(aboutUsItemList.get(2).body.getVisibility() == View.VISIBLE)
					{
						aboutUsItemList.get(2).body.setVisibility(View.GONE);
						aboutUsItemList.get(2).arrow.setBackgroundResource(R.drawable.aboutus_bar_normal);
					}
					else
					{
						aboutUsItemList.get(2).body.setVisibility(View.VISIBLE);
						aboutUsItemList.get(2).arrow.setBackgroundResource(R.drawable.aboutus_bar_expanded);
					}
				}
			});
			
			AboutUsItem item_3 = new AboutUsItem();
			
			aboutUsItemList.add(3, item_3);
			
			item_3.title = (TextView)findViewById(R.id.TextViewTitle04);
			item_3.title.setText("单打独斗的音乐奇迹（2009——2010）");
			
			item_3.arrow = (ImageView) findViewById(R.id.ImageView04);
			
			item_3.body = (TextView)findViewById(R.id.TextViewContent04);
			item_3.body.setText(this.getString(R.string.aboutus_400));
			item_3.body.setVisibility(View.GONE);
			
			item_3.ll = (LinearLayout) findViewById(R.id.LinearLayout04);
			item_3.ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(aboutUsItemList.get(3).body.getVisibility() == View.VISIBLE)
					{
						aboutUsItemList.get(3).body.setVisibility(View.GONE);
						aboutUsItemList.get(3).arrow.setBackgroundResource(R.drawable.aboutus_bar_normal);
					}
					else
					{
						aboutUsItemList.get(3).body.setVisibility(View.VISIBLE);
						aboutUsItemList.get(3).arrow.setBackgroundResource(R.drawable.aboutus_bar_expanded);
					}
				}
			});
			
			AboutUsItem item_4 = new AboutUsItem();
			
			aboutUsItemList.add(4, item_4);
			
			item_4.title = (TextView)findViewById(R.id.TextViewTitle05);
			item_4.title.setText("游戏为他改变规则（2011——？）");
			
			item_4.arrow = (ImageView) findViewById(R.id.ImageView05);
			
			item_4.body = (TextView)findViewById(R.id.TextViewContent05);
			item_4.body.setText(this.getString(R.string.aboutus_contactinfo));
			item_4.body.setVisibility(View.GONE);
			
			item_4.ll = (LinearLayout) findViewById(R.id.LinearLayout05);
			item_4.ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(aboutUsItemList.get(4).body.getVisibility() == View.VISIBLE)
					{
						aboutUsItemList.get(4).body.setVisibility(View.GONE);
						aboutUsItemList.get(4).arrow.setBackgroundResource(R.drawable.aboutus_bar_normal);
					}
					else
					{
						aboutUsItemList.get(4).body.setVisibility(View.VISIBLE);
						aboutUsItemList.get(4).arrow.setBackgroundResource(R.drawable.aboutus_bar_expanded);
					}
				}
			});
			
			AboutUsItem item_5 = new AboutUsItem();
			
			aboutUsItemList.add(5, item_5);
			
			item_5.title = (TextView)findViewById(R.id.TextViewTitle06);
			item_5.title.setText("关于软件");
			
			item_5.arrow = (ImageView) findViewById(R.id.ImageView06);
			
			item_5.body = (TextView)findViewById(R.id.TextViewContent06);
			// Unlike the other sections, this text is built at runtime by getAboutClient, so it
			// shows the version installed when the screen is created.
			item_5.body.setText(getAboutClient());
			
			item_5.body.setVisibility(View.GONE);
			
			item_5.ll = (LinearLayout) findViewById(R.id.LinearLayout06);
			item_5.ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(aboutUsItemList.get(5).body.getVisibility() == View.VISIBLE)
					{
						aboutUsItemList.get(5).body.setVisibility(View.GONE);
						aboutUsItemList.get(5).arrow.setBackgroundResource(R.drawable.aboutus_bar_normal);
					}
					else
					{
						aboutUsItemList.get(5).body.setVisibility(View.VISIBLE);
						aboutUsItemList.get(5).arrow.setBackgroundResource(R.drawable.aboutus_bar_expanded);
					}
				}
			});
	}
	
	/**
	 * Joins four tab-indented lines: version name, certificate id, terminal spec id and terminal
	 * id, each read fresh on every call.
	 */
	private String getAboutClient()
	{		
		// Looks up its own package through the application singleton rather than through this
		// activity's context.
		String  ver = getComponentVersion(MyApplication.getInstance().getPackageName());
		return "\t版本号: " + ver + "\n\t证书号: " + ConfigInfo.getCertificateId() + "\n\tTerminalSpecID: " 
				+ ConfigInfo.getTerminalSpecID() + "\n\tTerminalID: " 
				+ ConfigInfo.getTerminalID();
	}
	
	 /**
	  * 获取组件的版本信息
	  * @param sPackageName 包名
	  * @return 版本信息
	  */
	 private String getComponentVersion(String sPackageName)
	 {            
	     // Starts empty so that a failed lookup still returns a string; flags 0 asks the package
	     // manager for no extra details.
	     String sVersion = "";            
	     try
	     {               
	    	 PackageInfo pi = MyApplication.getInstance().getPackageManager().getPackageInfo(sPackageName, 0);
	    	 sVersion = pi.versionName;            
	     }
	    catch(PackageManager.NameNotFoundException e)           
	    {
	      e.printStackTrace();           
	     }
	    return sVersion;     
	  }
	
	/**
	 * Looks up five menu buttons and attaches navigation listeners to four of them; the about
	 * button gets no listener here, so tapping it on this screen starts nothing.
	 */
	private void initMenu()
	{
		btn_mybookshelf = (ImageButton)findViewById(R.id.ImageButtonMyBookshelf);
		btn_mysubscrition = (ImageButton)findViewById(R.id.ImageButtonMySubscription);
		btn_aboutus = (ImageButton)findViewById(R.id.ImageButtonAboutUs);
		btn_latestNews = (ImageButton)findViewById(R.id.ImageButtonLatestNews);
		btn_imageswitch = (ImageButton)findViewById(R.id.ImageSwitch);
		
		//印象主页
		btn_latestNews.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// CLEAR_TOP together with SINGLE_TOP returns to an existing HomeActivity in the
				// task, finishing the activities above it and handing it the intent through
				// onNewIntent instead of recreating it.
				Intent intent = new Intent(AboutUs.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	startActivity(intent);
			}
		});
		
		//书架
		btn_mybookshelf.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(AboutUs.this, Main.class);
				// REORDER_TO_FRONT brings an existing Main instance forward without finishing
				// anything; a new instance is created only when none is in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	startActivity(intent);
			}
		});
		
		//订阅器
		btn_mysubscrition.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(AboutUs.this, WebBrowser.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	startActivity(intent);
			}
		});
		
		//图文切换
		btn_imageswitch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(AboutUs.this,Image_SwitchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 判断手机上是否安装了指定的应用
	 * @param packageName
	 * @return
	 */
	public boolean checkAppExist(String packageName)
	{
		// Null and empty names return false without asking the package manager.
		if (packageName == null || "".equals(packageName))
			return false;

		try
		{
			// GET_UNINSTALLED_PACKAGES also matches apps removed with their data kept; a
			// successful lookup counts as installed, NameNotFoundException becomes false, and any
			// other exception propagates.
			getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
		
	@Override
	protected void onDestroy()
	{
		System.out.println("the aboutus activity is ondestroy.");

		super.onDestroy();
			// Dismisses a still-showing progress dialog so it does not outlive the activity's
			// window.
			if(myDialog != null && myDialog.isShowing())
				myDialog.dismiss();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Groups the views of one section; the click listeners read body and arrow, while ll is the
	 * row that receives clicks.
	 */
	private class AboutUsItem{
		TextView title;
		ImageView arrow;
		TextView body;
		LinearLayout ll;
		Button btn;
	}
	
	/**
	 * Shared by the handler and onDestroy; every reader null-checks it and tests isShowing before
	 * dismissing.
	 */
	private ProgressDialog myDialog = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity,
	 * normally the main thread, so handleMessage runs there and may touch dialogs.
	 */
	private Handler mHandler = new Handler()
	{
    	public void handleMessage(Message msg)
        { 
        	super.handleMessage(msg);
        	
            // msg.what is compared against literal codes; any code not listed falls to default and
            // is ignored.
            switch (msg.what)
            {
            	// 已是最新版本
            	case 50002:
            	{
            		System.out.println("AboutUs:  MESSAGE_LATEST_APK");
            		if(myDialog != null && myDialog.isShowing())
                		myDialog.dismiss();
            		
            		// AboutUs.this supplies the dialog's context because inside this anonymous
            		// class this refers to the Handler.
            		new AlertDialog.Builder(AboutUs.this)
        			.setTitle(R.string.notice)
        			.setMessage("未发现新版本，请以后再试。")
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		            {  
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	dialog.dismiss();
		                }
		            })
		            .show();
            		
            		break;
            	}
            	
            	// 只关闭进度框
            	case 50004:
            	{ 
            		if(myDialog != null && myDialog.isShowing())
                		myDialog.dismiss();
            		break;
            	}
            	
            	// 获取版本信息失败
            	case -268107775:
            	{
            		// Same pattern as the other notice cases: close the progress dialog first,
            		// then show a dismiss-only alert so the two never stack.
            		if(myDialog != null && myDialog.isShowing())
                		myDialog.dismiss();
            		
            		new AlertDialog.Builder(AboutUs.this)
        			.setTitle(R.string.notice)
        			.setMessage("获取版本信息失败，可能是网络原因，请联网重试...")
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		            {  
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	dialog.dismiss();
		                }
		            })
		            .show();	
            		
            		break;
            	}
            	
            	// 下载新版本失败
            	case -268107263:
            	{
            		if(myDialog != null && myDialog.isShowing())
                		myDialog.dismiss();
            		
            		new AlertDialog.Builder(AboutUs.this)
        			.setTitle(R.string.notice)
        			.setMessage("下载新版本失败，请检查网络或SD卡后重试...")
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		            {  
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	dialog.dismiss();
		                }
		            })
		            .show();
            		
            		break;
            	}
            	
            	default:
            		break;
            }
        } 
    };
}
