/*
 * Shows the settings tab as a list of prebuilt row views and turns a tapped position into an
 * action: opening a page in OptionBrowserActivity, starting login, or confirming logout. onCreate
 * must run first because it sets the inflater and list container that initListView uses.
 * initListView rebuilds the rows on every onStart, so the login-dependent rows follow the current
 * Api login state. Row positions double as the menu codes in runMenu, and a "menu_position" intent
 * extra can trigger one menu on start.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.PlayListManager;

import timber.log.Timber;

public class OptionActivity extends BaseControlActivity
{
	/**
	 * Menu codes equal the list positions built by initListView: 0 is the about title, 1 to 4 are
	 * page rows, 5 is login or account info, and 6 is logout when logged in. MENU_CONTACT is
	 * negative, so it is never a list position and can only arrive through the "menu_position"
	 * extra.
	 */
	public final static int MENU_CONTACT = -1;
	public final static int MENU_HOWTO = 1;
	public final static int MENU_QA = 2;
	public final static int MENU_AGREE = 3;
	public final static int MENU_PRIVACY = 4;
	public final static int MENU_LOGIN = 5;
	public final static int MENU_LOGOUT = 6;

	private LayoutInflater inflater;
	private View view;
	private String versionName;

	/**
	 * Holds the row views themselves in display order; the adapter hands these out directly, so an
	 * index here is the position passed to runMenu.
	 */
	private LinkedList<View> list;
	/**
	 * Replaced by each initListView call.
	 */
	OptionListAdapter adapter;

	private AppInfo appInfo;

	private Api api;

	/**
	 * Title, item and other rows differ only in the layout inflated; each layout needs a TextView
	 * with id option_list_text.
	 */
	private View getTitleRow(String text)
	{
		Timber.d("getTitleRow");

		View view = inflater.inflate(R.layout.view_option_row_title, null);
		TextView textView = (TextView)view.findViewById(R.id.option_list_text);
		textView.setText(text);

		return view;
	}

	private View getRow(String text)
	{
		Timber.d("getRow");

		View view = inflater.inflate(R.layout.view_option_row, null);
		TextView textView = (TextView)view.findViewById(R.id.option_list_text);
		textView.setText(text);

		return view;
	}

	private View getOtherRow(String text)
	{
		Timber.d("getOtherRow");

		View view = inflater.inflate(R.layout.view_option_row_other, null);
		TextView textView = (TextView)view.findViewById(R.id.option_list_text);
		textView.setText(text);

		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appInfo = (AppInfo)getApplication();
		api = Api.getInstance(getApplicationContext());

		initView();
		setCurrentTab(R.id.tab_setting);

		this.inflater = getLayoutInflater();
		this.view = inflater.inflate(R.layout.view_list, null);
		setMainContentView(this.view);

		// Read once here, before the first onStart builds the version row from it.
		versionName = AppInfo.getVersionName(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		initListView();
	}

	/**
	 * Runs on every onStart and replaces both the list and the adapter, so returning from login or
	 * logout shows the rows for the new state.
	 */
	private void initListView()
	{
		list = new LinkedList<View>();
		list.add(getTitleRow(getString(R.string.setting_title_about)));
		list.add(getRow(getString(R.string.setting_item_howto)));
		list.add(getRow(getString(R.string.setting_item_qanda)));
		list.add(getRow(getString(R.string.setting_item_agree)));
		list.add(getRow(getString(R.string.setting_item_privacy)));
		// Logged in adds two rows (account info at 5, logout at 6); logged out adds only login at
		// 5, so position 6 becomes the version title, which runMenu ignores because MENU_LOGOUT
		// checks isLogin.
		if (api.isLogin())
		{
			list.add(getRow(getString(R.string.setting_item_account_info)));
			list.add(getRow(getString(R.string.setting_item_logout)));
		}
		else
		{
			list.add(getRow(getString(R.string.setting_item_login)));
		}
		Timber.d("isLogin : " + api.isLogin());
		list.add(getTitleRow(getString(R.string.setting_title_version)));
		list.add(getOtherRow(getString(R.string.setting_item_version) + " " +
				versionName));

		adapter = new OptionListAdapter();
		ListView listView = (ListView)view.findViewById(R.id.list_listview);
		listView.setAdapter(adapter);
		Timber.d("setAdapter");

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				runMenu(position);
			}
		});

		// 0 is the default and means no request, which works because position 0 is a title row
		// with no action. The extra is removed before running so a later onStart, such as
		// returning from the opened page, does not repeat it.
		int menuPosition = getIntent().getIntExtra("menu_position", 0);
		if (menuPosition != 0)
		{
			getIntent().removeExtra("menu_position");
			runMenu(menuPosition);
		}
	}

	/**
	 * Only the page menus and account info set url; login and logout act directly and leave url
	 * null, so no browser is started for them. Title and version rows fall to default and do
	 * nothing.
	 */
	private void runMenu(int position)
	{
		String title = null;
		String url = null;
		switch (position)
		{
			case MENU_CONTACT:
				title = getString(R.string.setting_item_contact);
				url = appInfo.getUrlContact();
				break;

			case MENU_HOWTO:
				title = getString(R.string.setting_item_howto);
				url = appInfo.getUrlHowto();
				break;

			case MENU_QA:
				title = getString(R.string.setting_item_qanda);
				url = appInfo.getUrlQa();
				break;

			case MENU_AGREE:
				title = getString(R.string.setting_item_agree);
				url = appInfo.getUrlAgree();
				break;

			case MENU_PRIVACY:
				title = getString(R.string.setting_item_privacy);
				url = appInfo.getUrlPrivacy();
				break;

			case MENU_LOGIN:
				// Position 5 serves both states because initListView puts account info or login
				// there depending on isLogin.
				if (api.isLogin())
				{
					title = getString(R.string.setting_item_account_info);
					url = appInfo.getUrlAccountInfo();
				}
				else
				{
					Intent intent = new Intent(this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;

			case MENU_LOGOUT:
				if (api.isLogin())
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(OptionActivity.this);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
					alertDialog.setTitle(getString(R.string.msg_logout_confirm));
					alertDialog.setPositiveButton(getString(R.string.msg_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The session is cleared, history is flagged for refresh and
									// playlist state is reset before the user is told. The
									// follow-up dialog is not cancelable, so its OK is the only
									// way out, which returns to HomeActivity and finishes this
									// screen.
									api.logout();
									api.setIsUpdateHistory(true);
									PlayListManager.initPlayListManager();
									AlertDialog alertDialog = new AlertDialog.Builder(OptionActivity.this).setMessage(R.string.msg_logout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which)
										{
											Intent intent = new Intent(OptionActivity.this, HomeActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
													Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
											finish();
										}
									}).setCancelable(false).create();
									AlertDialogFragment.create(alertDialog).show(getSupportFragmentManager(), "logout");
								}
							});
					alertDialog.setNegativeButton(getString(R.string.msg_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									return;
								}
							});
					// show() returns the dialog already on screen, which setAlertDialogColor then
					// restyles.
					setAlertDialogColor(alertDialog.show());
				}
				break;
			default:
				break;
		}

		// OptionBrowserActivity reads both extras and closes itself when url is missing.
		if (url != null)
		{
			Intent intent = new Intent(this, OptionBrowserActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back on this tab asks to quit the app rather than returning to a previous screen.
		showAppFinishDialog();
	}

	/**
	 * Never inflates: each position maps to its one prebuilt view in list, and the item id is the
	 * position itself.
	 */
	private class OptionListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return (long)position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// Both branches return the stored view, so convertView is never reused and each row
			// keeps its own layout.
			if (convertView == null)
			{
				view = (View)getItem(position);
			}
			else
			{
				// a recycled view may be another row's: the position's own row is shown
				view = (View)getItem(position);
			}

			return view;
		}
	}
}
