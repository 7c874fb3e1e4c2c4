/*
 * Shows VPN servers in a list split into a free section and a VIP section, and stores the row the
 * user taps as the active choice. onCreateView builds groups from the configs VpnManager already
 * holds, then passes updateHandler to ServerRequests.fetchConfig. The handler reacts to three
 * message codes: 1 rebuilds the list from stored VpnConfig objects, 3 parses dispatch server
 * records from a JSONArray, and 2 shows a retry hint. Each code clears the loading flag. The
 * adapters' getView calls fill the shared radioButtons and itemNameViews lists that the click
 * listeners later reset. A tap saves the choice in VpnManager, notifies the listener and goes
 * back, except for a VIP row when the traffic-used-up flag is set; then a dialog tied to
 * connectHandler is shown instead.
 */
package net.lanlanor.newgp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.lanlanor.newgp.DispatchServer;
import net.lanlanor.newgp.R;
import net.lanlanor.newgp.VpnConfig;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.activities.ConnectActivity;
import net.lanlanor.newgp.core.OpenVPNService;
import net.lanlanor.newgp.core.VpnManager;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.model.DispatchRecord;
import net.lanlanor.newgp.views.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnServerFragment extends Fragment {

	/**
	 * Taken in onAttach from ConnectFragment.currentFragment, not from the activity, and called
	 * after a row is chosen.
	 */
	private ServerSelectListener listener;
	private Dialog dialog = null;
	/**
	 * True while a fetchConfig request is outstanding, so neither onCreateView nor a tap on the
	 * error hint starts a second one; message codes 1, 2 and 3 set it back to false.
	 */
	private boolean loading = false;
	private TextView errorHint;
	private ListView listView;
	private LinearLayout listLayout;
	/**
	 * Filled from VpnManager.getConfig when message 1 arrives; ServerAdapter checks the row whose
	 * configName equals this config's name.
	 */
	private VpnConfig currentServer = null;
	/**
	 * Drives which dispatch row DispatchServerAdapter checks; null means the row with
	 * defaultServer == 1 is checked.
	 */
	private DispatchServer selectedDispatch = null;
	/**
	 * The "traffic_usedupdialog" object from the first element of the latest reply; if that key is
	 * missing the previous value is kept, because the JSONException is swallowed.
	 */
	private JSONObject trafficJson = null;
	/**
	 * Taken from ConnectActivity in onAttach and handed to DialogUtils.showDialog when the
	 * traffic-used-up dialog is shown.
	 */
	private Handler connectHandler = null;	
	/**
	 * Written by both click listeners while mapping a flat list position to a group and a row
	 * inside it.
	 */
	private int groupIndex;
	private int itemIndex;
	/**
	 * Every radio button an adapter's getView has inflated; a click unchecks them all before
	 * checking the tapped one. The list is only recreated in onCreateView, so it grows each time a
	 * row is drawn.
	 */
	private List<RadioButton> radioButtons;
	private List<ProgressBar> progressBars;
	private List<TextView> itemNameViews;
	private List<String> itemNames;
	/**
	 * Only cleared when dispatch groups are shown; message 3 builds its rows in a local list of
	 * the same name that shadows this field.
	 */
	private ArrayList<DispatchRecord> dispatchList =  new ArrayList<DispatchRecord>();

	//handle update message
	@SuppressWarnings("deprecation")
	Handler updateHandler = new Handler()
	{
		@Override
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg)
		{
			// A reply that arrives after the user has left the list is dropped.
			if (getActivity() == null)
				return;
			// Code 1: the payload is a JSONArray whose first element may carry the traffic object.
			// The rows themselves come from the configs VpnManager holds, not from the array.
			if (msg.what == 1)
			{
				JSONArray ja = (JSONArray) msg.obj;
				try {
					JSONObject jo = ja.getJSONObject(0);
					trafficJson = jo.getJSONObject("traffic_usedupdialog");
				} catch (JSONException jsonException) {
				}
				
				VpnManager vpnManager = VpnManager.getInstance(getActivity());
				currentServer = vpnManager.getConfig();

				// If no group qualifies, the visibility of the list and the hint is left as it
				// was.
				loading = false;
				ArrayList<ServerGroup> groups = buildServerGroups();
				if (groups.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					listLayout.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
					ServerAdapter adapter = new ServerAdapter(groups, getActivity());
					listView.setAdapter(adapter);
				}
			}
			else if (msg.what == 2) //server list request failed
			{
				// Failure hides the list and shows the hint with the update icon; tapping the hint
				// retries through its click listener.
				loading = false;
				errorHint.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				listLayout.setVisibility(View.INVISIBLE);
				errorHint.setText(R.string.vpn_serverlist_failed);
				setErrorHintIcon(true);
			}
			else if (msg.what == 3)
			{
				// Code 3: each array element is a dispatch server record, and the first element
				// also carries the md5 and the traffic object.
				JSONArray ja = (JSONArray) msg.obj;
				try {
					JSONObject jo = ja.getJSONObject(0);
					trafficJson = jo.getJSONObject("traffic_usedupdialog");
				} catch (JSONException jsonException) {
				}

				/* if dispatch md5 changed then drop the selection and stop a running connection */
				VpnManager vpnManager = VpnManager.getInstance(getActivity());
				try {
					SharedPreferences accountpref = getActivity().getSharedPreferences(
							"account", Context.MODE_PRIVATE);
					// The stored default "no" makes a first reply count as changed unless the
					// server itself sends "no".
					String dispatch_md5 = ja.getJSONObject(0).getString("dispatchmd5");
					String old_md5 = accountpref.getString("dispatchmd5", "no");
					// On a change the new md5 is written synchronously with commit and the
					// selection is dropped. If the VPN is up with a dispatch selected,
					// OpenVPNService is sent STOP_SERVICE and the saved selection is reset.
					if (!old_md5.equals(dispatch_md5)) {
						accountpref.edit().putString("dispatchmd5", dispatch_md5)
								.commit();
						selectedDispatch = null;
						VpnStatus vpnStatus = new VpnStatus();
						if (vpnStatus.isConnected(getActivity())) {
							if (vpnManager.getSelectedDispatch() != null) {
								Intent intent1 = new Intent(getActivity(),
										OpenVPNService.class);
								intent1.setAction("STOP_SERVICE");
								getActivity().startService(intent1);
								VpnManager.resetSelection(getActivity());
							}
						}
					} else {
						// An unchanged md5 restores the selection VpnManager already holds.
						selectedDispatch = vpnManager.getSelectedDispatch();
					}
				} catch (JSONException jsonException)
				{
					// A missing md5 key reports code 0x99 and leaves selectedDispatch as it was.
					ErrorReporter.reportError(getActivity(), 0x99);
				}
				int length = ja.length();
				ArrayList<DispatchServer> dispatchList = new ArrayList<DispatchServer>();
				ArrayList<DispatchServer> freeDispatchlist = new ArrayList<DispatchServer>();
				ArrayList<DispatchServer> vipDispatchlist = new ArrayList<DispatchServer>();
				
				// Keys id, name, type, level and defaultserver are required; ip, countryname and
				// country use opt*, giving "" or 0 when absent. An element missing a required key
				// is reported and skipped. A type other than 0 or 1 is parsed but never listed.
				for (int i = 0; i < length; i++) {
					DispatchServer dispatchServer = new DispatchServer();
					try {
						JSONObject obj = ja.getJSONObject(i);
						dispatchServer.setId(obj.getInt("id"));
						dispatchServer.setName(obj.getString("name"));
						dispatchServer.setType(obj.getInt("type"));
						dispatchServer.setLevel(obj.getInt("level"));
						dispatchServer.setDefaultServer(obj.getInt("defaultserver"));
						dispatchServer.setIp(obj.optString("ip"));
						dispatchServer.setCountryName(obj.optString("countryname"));
						dispatchServer.setCountry(obj.optInt("country"));

						if (obj.getInt("type") == 0) {
							freeDispatchlist.add(dispatchServer);
						} else if (obj.getInt("type") == 1) {
							vipDispatchlist.add(dispatchServer);
						}
					} catch (JSONException jsonException)
					{
						ErrorReporter.reportError(getActivity(), 0x99);
					}
				}
				/* sort by server name */
				TreeSet<DispatchServer> sortedfreeServers = new TreeSet<DispatchServer>(
						new DispatchServerComparator());
				// Sorting by name goes through a TreeSet; the comparator breaks name ties by id.
				// For example, two "Tokyo" entries with ids 7 and 3 both survive, ordered 3 then
				// 7.
				sortedfreeServers.addAll(freeDispatchlist);
				// The list shown is every sorted free server followed by every sorted VIP server;
				// buildDispatchGroups keeps that order within each group.
				dispatchList.clear();
				dispatchList.addAll(sortedfreeServers);				
				TreeSet<DispatchServer> sortedvipServers = new TreeSet<DispatchServer>(new DispatchServerComparator());
				sortedvipServers.addAll(vipDispatchlist);
				dispatchList.addAll(sortedvipServers);
							
				// buildDispatchGroups hides the free group unless it has at least two servers. So
				// a free selection with one or no free server left moves to the first VIP server,
				// in name order, whose defaultServer is 1. If there is none, the selection stays.
				if ( (selectedDispatch != null) && (selectedDispatch.type == 0) && (sortedfreeServers.size() <= 1))
				{
					for (DispatchServer dispatchServer : sortedvipServers) {
						if (dispatchServer.defaultServer == 1) {
							selectedDispatch = dispatchServer;
							break;
						}
					} 
				}

				loading = false;
				ArrayList<DispatchServerGroup> groups = buildDispatchGroups(dispatchList);
				if (groups.size() > 0) {
					DispatchServerAdapter adapter;
					
					VpnServerFragment.this.dispatchList.clear();
					listView.setVisibility(View.VISIBLE);
					listLayout.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
					adapter = new DispatchServerAdapter(groups, getActivity());
					listView.setAdapter(adapter);
				}
			}
		}

	};

	/**
	 * Groups the configs VpnManager holds into free (serverType 0) and VIP (serverType 1)
	 * sections, sorted by configName. Configs with equal names collapse to one, because
	 * ServerNameComparator returns 0 for them. getItemCount includes the header, so the free group
	 * needs at least two servers (count > 2) and the VIP group at least one (count > 1). It also
	 * installs the click listener that turns a flat position back into a config.
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<ServerGroup> buildServerGroups() {

		ArrayList<ServerGroup> groups = new ArrayList<ServerGroup>();

		VpnManager vpnManager = VpnManager.getInstance(getActivity());		
		Collection<VpnConfig> serverList = vpnManager.getConfigs();

		TreeSet<VpnConfig> sortedServers = new TreeSet<VpnConfig>(new ServerNameComparator());
		sortedServers.addAll(serverList);
		
		if (sortedServers.size() > 0) {
			ServerGroup freeGroup = new ServerGroup(getResources().getString(R.string.vpn_select_server_free));
			ServerGroup vipGroup = new ServerGroup(getResources().getString(R.string.vpn_select_server_vip));
			
			for (VpnConfig vpnConfig : sortedServers) {
				if (vpnConfig.serverType == 0) {
					freeGroup.addItem(vpnConfig);
				} else if (vpnConfig.serverType == 1) {
					vipGroup.addItem(vpnConfig);
				}
			}
						
			if (freeGroup.getItemCount()>2)
				groups.add(freeGroup);
			if (vipGroup.getItemCount()>1)
				groups.add(vipGroup);
			
			// Walks the groups and keeps a running count of rows, headers included. With free
			// holding 3 servers (count 4) and VIP holding 2 (count 3), position 5 fails 5 < 4, so
			// countuper becomes 4 and groupIndex 1. Then 5 > 4 and 5 < 7 give itemIndex 0, the
			// first VIP server. Headers are disabled in the adapter, so header positions are not
			// clicked.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					groupIndex = 0;
					itemIndex = 0;
					int countuper=0;
					for (ServerGroup serverGroup : groups) {
						int itemCount = serverGroup.getItemCount();
						if (position > countuper && position < countuper + itemCount) {
							itemIndex = position - countuper - 1;
							break;
						}
						countuper += itemCount;
						groupIndex++;
					}

					VpnConfig vpnConfig =  groups.get(groupIndex).items.get(itemIndex);

					// True only when a traffic object exists and its "trafficusedup_dialogshow" is
					// true; a missing key leaves it false.
					boolean show_usedup = false;
					try {
						show_usedup = trafficJson != null && trafficJson.getBoolean("trafficusedup_dialogshow");
					} catch (JSONException jsonException) {
					}
					// In this branch nothing is saved and the fragment stays open; only the dialog
					// is shown.
					if (vpnConfig != null && vpnConfig.serverType == 1 && show_usedup) 
					{
						try {
							JSONObject dlg_keys = trafficJson
									.getJSONObject("dialog");
							new DialogUtils().showDialog(
									getActivity(), dlg_keys,
									connectHandler, 1);
						} catch (JSONException jsonException)
						{
						}
					} else {
						// Single choice is kept by hand: every recorded button is unchecked and
						// every recorded name reset to black before the tapped row is marked.
						RadioButton radioButton = (RadioButton) view.findViewById(R.id.vpnserver_radiobutton);
						TextView itemName = (TextView) view.findViewById(R.id.vpnserver_list_servername);
						for (RadioButton button : radioButtons) {
							button.setChecked(false);

						}
						for (TextView nameView : itemNameViews) {
							nameView.setTextColor(getResources().getColor(R.color.black));
						}
						radioButton.setChecked(true);
						itemName.setTextColor(getResources().getColor(R.color.vpnserver_list_item_check_text));


						VpnManager.getInstance(getActivity());
						// Sets the choice in memory, then persists it.
						VpnManager.setVpnConfig(vpnConfig);
						VpnManager.saveVpnConfig(getActivity(), vpnConfig);

						// The listener runs before onBackPressed leaves this screen.
						listener.onServerSelected();						
						getActivity().onBackPressed();
					}
				}

			});
		}
		return groups;
	}

	/**
	 * Same grouping and click mapping as buildServerGroups, but over the already sorted
	 * DispatchServer list, keeping its order. A tap selects a DispatchServer through
	 * setSelectedDispatch and saveSelectedDispatch instead of a VpnConfig. Here the tap unchecks
	 * the recorded buttons but does not reset name colours.
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<DispatchServerGroup> buildDispatchGroups(ArrayList<DispatchServer> sortedServers) {

		ArrayList<DispatchServerGroup> groups = new ArrayList<DispatchServerGroup>();

		if (sortedServers.size() > 0) {
			DispatchServerGroup freeGroup = new DispatchServerGroup(getResources().getString(R.string.vpn_select_server_free));
			DispatchServerGroup vipGroup = new DispatchServerGroup(getResources().getString(R.string.vpn_select_server_vip));						
						
			for (DispatchServer dispatchServer : sortedServers) {
				if (dispatchServer.type == 0) {
					freeGroup.addItem(dispatchServer);
				} else if (dispatchServer.type == 1) {
					vipGroup.addItem(dispatchServer);
				}
			}

			if (freeGroup.getItemCount()>2)
				groups.add(freeGroup);
			if (vipGroup.getItemCount()>1)
				groups.add(vipGroup);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					groupIndex = 0;
					itemIndex = 0;
					int countuper=0;
					for (DispatchServerGroup serverGroup : groups) {
						int itemCount = serverGroup.getItemCount();
						if (position > countuper && position < countuper + itemCount) {
							itemIndex = position - countuper - 1;
							break;
						}
						countuper += itemCount;
						groupIndex++;
					}

					// Example: with one free server, the free group is hidden, so a lone VIP group
					// with 2 servers has count 3. Position 2 gives itemIndex 1, the second VIP
					// server.
					DispatchServer dispatchServer =  groups.get(groupIndex).items.get(itemIndex);

					boolean show_usedup = false;
					try {
						show_usedup = trafficJson != null && trafficJson.getBoolean("trafficusedup_dialogshow");
					} catch (JSONException jsonException) {
					}
					if (dispatchServer != null && dispatchServer.type == 1 && show_usedup) 
					{
						try {
							JSONObject dlg_keys = trafficJson
									.getJSONObject("dialog");
							new DialogUtils().showDialog(
									getActivity(), dlg_keys,
									connectHandler, 1);
						} catch (JSONException jsonException)
						{
						}
					} else {
						RadioButton radioButton = (RadioButton) view.findViewById(R.id.vpnserver_radiobutton);
						TextView itemName = (TextView) view.findViewById(R.id.vpnserver_list_servername);
						for (RadioButton button : radioButtons) {
							button.setChecked(false);
						}
						radioButton.setChecked(true);


						VpnManager.getInstance(getActivity());
						VpnManager.setSelectedDispatch(dispatchServer);
						VpnManager.saveSelectedDispatch(getActivity(), dispatchServer);					

						listener.onServerSelected();
						getActivity().onBackPressed();
					}

				}

			});
		}
		return groups;
	}

	/**
	 * Does nothing unless the fragment is added. With isError true it puts the update drawable,
	 * sized to a vpn_update_icon square, above the hint text; with false it removes all compound
	 * drawables.
	 */
	@SuppressWarnings("deprecation")
	private void setErrorHintIcon(boolean isError) {
		if (isAdded()) {
			if (isError) {
				if (getActivity() != null) {
					Drawable icon = getActivity().getResources().getDrawable(R.drawable.update);
					int width = (int) getActivity().getResources().getDimension(R.dimen.vpn_update_icon);
					icon.setBounds(0, 0, width, width);
					errorHint.setCompoundDrawables(null, icon, null, null);
				}
			} else {
				errorHint.setCompoundDrawables(null, null, null, null);
			}
		}
	}

	/**
	 * The activity must be a ConnectActivity, or the cast taking its handler throws; a listener
	 * that is not a ServerSelectListener is rethrown with a message naming the activity.
	 */
	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);
		try 
		{
			listener = (ServerSelectListener) ConnectFragment.currentFragment;
		} catch (ClassCastException e) {

			throw new ClassCastException(activity.toString() + " must implement ServerSelectListener");
		}
		connectHandler = ((ConnectActivity) activity).getHandler();
	}	

	/**
	 * The tracking lists are recreated here, so each new view starts with empty radio and name
	 * lists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.vpnserver, null);
		
		radioButtons = new ArrayList<RadioButton>();
		progressBars = new ArrayList<ProgressBar>();
		itemNameViews = new ArrayList<TextView>();
		itemNames = new ArrayList<String>();
		listView = (ListView) view.findViewById(R.id.vpnserver_listview);
		errorHint = (TextView) view.findViewById(R.id.vpnserver_error_hint);
		listLayout = (LinearLayout) view.findViewById(R.id.vpnserver_layout);
		// Must follow the listView lookup, because buildServerGroups installs the click listener
		// on it. The groups only decide whether to show the error hint; rows appear once
		// updateHandler sets an adapter.
		ArrayList<ServerGroup> groups = buildServerGroups();
		Drawable[] drawables = errorHint.getCompoundDrawables();
		int width = (int) getResources().getDimension(R.dimen.vpn_update_icon);
		// Resizes the top compound drawable defined in the layout to a square of vpn_update_icon,
		// with 40 px padding below it.
		drawables[1].setBounds(0, 0, width, width);
		errorHint.setCompoundDrawables(null, drawables[1], null, null);
		errorHint.setCompoundDrawablePadding(40);
		errorHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The retry request and the offline hint are independent checks, so an offline tap
				// shows only the hint.
				if (!loading && AppConfig.isNetworkAvailable(getActivity())) {
					loading = true;
					errorHint.setText(null);
					setErrorHintIcon(false);
					ServerRequests bg = new ServerRequests(getActivity());
					bg.fetchConfig(updateHandler);
				}
				if (!AppConfig.isNetworkAvailable(getActivity())) {
					DialogUtils.showHint(getActivity(), R.string.vpn_hint,
							R.string.vpn_check_network);
				}
			}
		});
		// With no stored servers to show, the hint takes the list's place; the network message
		// appears only when offline.
		if (groups.size() == 0) {
			errorHint.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			listLayout.setVisibility(View.INVISIBLE);
			if (!AppConfig.isNetworkAvailable(getActivity())) {
				errorHint.setText(R.string.vpn_check_network);
				setErrorHintIcon(true);
			}
		}

		// A fresh list is requested on every view creation while online.
		if (!loading && AppConfig.isNetworkAvailable(getActivity())) {
			loading = true;
			errorHint.setText(null);
			setErrorHintIcon(false);
			ServerRequests bg = new ServerRequests(getActivity());
			bg.fetchConfig(updateHandler);
		}
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// shutdownNow on AppConfig.executor discards queued tasks and interrupts running ones.
		AppConfig.executor.shutdownNow();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Told once a row has been chosen and saved.
	 */
	public interface ServerSelectListener {
		public void onServerSelected();		
	}

	/**
	 * Orders configs by configName; null configs and configs with a null name sort first, and
	 * equal names compare as 0, so a TreeSet keeps only one of them.
	 */
	private class ServerNameComparator implements Comparator {

		@Override
		public int compare(Object object1, Object object2) {
			return compareServers((VpnConfig) object1, (VpnConfig) object2);
		}

		public int compareServers(VpnConfig vpnConfig1, VpnConfig vpnConfig2) {
			if (vpnConfig1 == vpnConfig2) {
				return 0;
			}
			if (vpnConfig1 == null) {
				return -1;
			}
			if (vpnConfig2 == null) {
				return 1;
			}
			if (vpnConfig1.configName != null) {
				return (vpnConfig2.configName == null ? 1 : vpnConfig1.configName.compareTo(vpnConfig2.configName));
			}
			return -1;
		}
	}

	/**
	 * Orders dispatch servers by name with the same null handling as ServerNameComparator; null
	 * servers and null names sort first.
	 */
	private class DispatchServerComparator implements Comparator {

		@Override
		public int compare(Object object1, Object object2) {
			return compareDispatchServers((DispatchServer) object1, (DispatchServer) object2);
		}

		public int compareDispatchServers(DispatchServer dispatchServer1,
				DispatchServer dispatchServer2)
		{
			if (dispatchServer1 == dispatchServer2) {
				return 0;
			}
			if (dispatchServer1 == null) {
				return -1;
			}
			if (dispatchServer2 == null) {
				return 1;
			}
			if (dispatchServer1.name != null) {
				// Equal names are told apart by id, so no server is dropped from the sorted set.
				int byName = dispatchServer2.name == null ? 1 : dispatchServer1.name
						.compareTo(dispatchServer2.name);
				return byName != 0 ? byName : Integer.compare(dispatchServer1.id, dispatchServer2.id);
			}
			return -1;
		}
	}

	/**
	 * Row 0 is the header text and row n is item n-1, so a group with 2 configs has getItemCount
	 * 3.
	 */
	public class ServerGroup {

		private String header;
		private List<VpnConfig> items = new ArrayList<VpnConfig>();

		public ServerGroup(String header) {
			this.header = header;
		}

		public int getItemCount() {
			return items.size() + 1;
		}

		public Object getItem(int position) {
			return (position == 0) ? header : items.get(position - 1);
		}

		public void addItem(VpnConfig vpnConfig) {
			items.add(vpnConfig);
		}
	}

	/**
	 * Same header-plus-items layout as ServerGroup, holding DispatchServer rows.
	 */
	public class DispatchServerGroup {

		private String header;
		private List<DispatchServer> items = new ArrayList<DispatchServer>();

		public DispatchServerGroup(String header) {
			this.header = header;
		}

		public int getItemCount() {
			return items.size() + 1;
		}

		public Object getItem(int position) {
			return (position == 0) ? header : items.get(position - 1);
		}

		public void addItem(DispatchServer dispatchServer) {
			items.add(dispatchServer);
		}
	}

	/**
	 * Lays out every group as a header row followed by its config rows in one flat list.
	 */
	private class ServerAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<ServerGroup> groups;

		public ServerAdapter(ArrayList<ServerGroup> groups, Context context) {
			this.groups = groups;
			this.context = context;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (groups != null) {
				for (ServerGroup serverGroup : groups) {
					count += serverGroup.getItemCount();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// A position equal to getCount passes this guard and falls through the loop to return
			// null.
			if (groups == null || position < 0 || position > getCount()) {
				return null;
			}

			// Subtracts each group's size until the position falls inside one. With counts 4 and
			// 3, position 5 gives diff 1 in the second group, its first config.
			int countuper = 0;
			for (ServerGroup group : groups) {
				int itemCount = group.getItemCount();
				int diff = position - countuper;
				if (diff < itemCount) {
					if (diff == 0) { // title返回0
						return (String) group.getItem(diff);
					} else {
						return (VpnConfig) group.getItem(diff);
					}
				}
				countuper += itemCount;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Returns 0 (header) only where the position equals the start of a group, else 1. With
		 * counts 4 and 3, headers sit at 0 and 4.
		 */
		@Override
		public int getItemViewType(int position) {

			if (groups == null || position < 0 || position > getCount()) {
				return 1;
			}

			int countuper = 0;
			for (ServerGroup group : groups) {
				int itemCount = group.getItemCount();
				int diff = position - countuper;
				if (diff == 0) {
					return 0;
				} else {
					countuper += itemCount;
				}
			}
			return 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows report disabled, which keeps header positions away from the click
			// listeners.
			int type = getItemViewType(position);
			if (type == 0) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Inflates a new view on every call instead of reusing convertView, so each draw appends
		 * to the shared tracking lists.
		 */
		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);

			switch (type) {
			case 0:
				view = LayoutInflater.from(context)
						.inflate(R.layout.vpnserver_listheader, null);
				TextView groupName = (TextView) view.findViewById(R.id.vpnserver_list_groupname);
				String headerName = (String) getItem(position);
				groupName.setText(headerName);
				break;

			case 1:
				view = LayoutInflater.from(context).inflate(R.layout.vpnserver_listitem, null);
				RadioButton radioButton = (RadioButton) view.findViewById(R.id.vpnserver_radiobutton);
				ProgressBar load = (ProgressBar) view.findViewById(R.id.vpnserver_progressBar);
				TextView time = (TextView) view.findViewById(R.id.vpnserver_list_time);
				TextView itemName = (TextView) view.findViewById(R.id.vpnserver_list_servername);
				ImageView flag = (ImageView) view.findViewById(R.id.vpnserver_list_flag);
				// Applies only on API 16 and above: the item layout gets right padding of
				// vpn_padding and no other padding.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
				{
					LinearLayout layout_list = (LinearLayout) view
							.findViewById(R.id.vpnserver_listitem);
					int paddingtop = 0;
					int paddingleft = 0;
					int paddingright = (int) getResources().getDimension(
							R.dimen.vpn_padding);
					int paddingbottom = 0;
					layout_list.setPadding(paddingleft, paddingtop, paddingright,
							paddingbottom);
				}

				VpnConfig vpnConfig = (VpnConfig) getItem(position);
				// Checked when it matches the current config by name, or, with no current config,
				// when its defaultFlag is "1".
				if ((currentServer != null && currentServer.configName.equals(vpnConfig.configName)) || (currentServer == null && "1".equals(vpnConfig.defaultFlag))) {
					radioButton.setChecked(true);
				}

				JSONObject jsonObj = null;
				int country = 0;
				
				// The flag comes from the "country" number in extraInfo; unparsable JSON reports
				// 0x99 and keeps country 0.
				try {
					jsonObj = new JSONObject(vpnConfig.extraInfo);
					country = jsonObj.optInt("country");
				} catch (JSONException jsonException) {
					ErrorReporter.reportError(getActivity(), 0x99);
				}
				
				// getIdentifier returns 0 when no drawable named img_flag_<country> exists, and
				// img_flag_0 is used then.
				String imgStr = "img_flag_" + country;
				int flagId = getResources().getIdentifier(imgStr, "drawable", VpnServerFragment.this.getActivity().getPackageName());
				
				if (flagId == 0) {
					flag.setImageDrawable(getResources().getDrawable(R.drawable.img_flag_0));
				} else {
					flag.setImageDrawable(getResources().getDrawable(flagId));
				}
				
				//add server infos to RadioButton lists
				radioButtons.add(radioButton);
				progressBars.add(load);
				itemNameViews.add(itemName);
				itemNames.add(vpnConfig.configName);
				// The shown name drops every ".ovpn", while itemNames keeps the full configName.
				itemName.setText(vpnConfig.configName.replace(".ovpn", ""));
				break;
			}
			return view;
		}
	}

	/**
	 * Same flat header-and-rows layout as ServerAdapter, drawing DispatchServer rows with a signal
	 * icon and country flag.
	 */
	private class DispatchServerAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<DispatchServerGroup> groups;

		public DispatchServerAdapter(ArrayList<DispatchServerGroup> groups, Context context) {
			this.groups = groups;
			this.context = context;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (groups != null) {
				for (DispatchServerGroup group : groups) {
					count += group.getItemCount();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			if (groups == null || position < 0 || position > getCount()) {
				return null;
			}

			int countuper = 0;
			for (DispatchServerGroup group : groups) {
				int itemCount = group.getItemCount();
				int diff = position - countuper;
				if (diff < itemCount) {
					if (diff == 0) { // title返回0
						return (String) group.getItem(diff);
					} else {
						return (DispatchServer) group.getItem(diff);
					}
				}
				countuper += itemCount;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			if (groups == null || position < 0 || position > getCount()) {
				return 1;
			}

			int countuper = 0;
			for (DispatchServerGroup group : groups) {
				int itemCount = group.getItemCount();
				int diff = position - countuper;
				if (diff == 0) {
					return 0;
				} else {
					countuper += itemCount;
				}
			}
			return 1;
		}
		
		/**
		 * Counts the groups where the position lands exactly on the group's start or end offset.
		 * Example with counts 4 and 3: position 4 ends group 0 and starts group 1, so it returns
		 * 1; position 2 matches neither and returns -1. A single group always gives 1.
		 */
		public int getGroupIndex(int position) {

			if (groups == null || position < 0 || position > getCount())
				return -1;
			
			if (groups.size() == 1)
				return 1;

			int countuper = 0;
			int cnt = -1;
			for (DispatchServerGroup group : groups) {
				int itemCount = group.getItemCount();
				int diff = position - countuper;
				countuper += itemCount;
				if ((diff != 0) && (diff - itemCount != 0))
					continue;
				else
					cnt++;
			}
			return cnt;
		}

		@Override
		public boolean isEnabled(int position) {
			int type = getItemViewType(position);
			if (type == 0) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			// This local shadows the groupIndex field and does not change it.
			int groupIndex = getGroupIndex(position);

			switch (type) {
			case 0:
				view = LayoutInflater.from(context) .inflate(R.layout.vpnserver_listheader, null);
				TextView groupName = (TextView) view.findViewById(R.id.vpnserver_list_groupname);
				String headerName = (String) getItem(position);
				groupName.setText(headerName);
				break;

			case 1:
				view = LayoutInflater.from(context).inflate(R.layout.vpnserver_listitem, null);
				RadioButton radioButton = (RadioButton) view.findViewById(R.id.vpnserver_radiobutton);
				ProgressBar load = (ProgressBar) view.findViewById(R.id.vpnserver_progressBar);
				TextView time = (TextView) view.findViewById(R.id.vpnserver_list_time);
				TextView itemName = (TextView) view.findViewById(R.id.vpnserver_list_servername);
				ImageView signalIcon = (ImageView) view.findViewById(R.id.vpnserver_signal);
				ImageView flag = (ImageView) view.findViewById(R.id.vpnserver_list_flag);
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
				{
					LinearLayout layout_list = (LinearLayout) view
							.findViewById(R.id.vpnserver_listitem);
					int paddingtop = 0;
					int paddingleft = 0;
					int paddingright = (int) getResources().getDimension(
							R.dimen.vpn_padding);
					int paddingbottom = 0;
					layout_list.setPadding(paddingleft, paddingtop, paddingright,
							paddingbottom);
				}

				DispatchServer dispatchServer = (DispatchServer) getItem(position);
				// check the selected server, or the default one when nothing is selected
				boolean isChecked = false;
				if (selectedDispatch == null &&dispatchServer.defaultServer == 1)
				{
					isChecked = true;
				}
				else if ((selectedDispatch != null) &&(selectedDispatch.id == dispatchServer.id))
				{
					isChecked = true;
				}
				
				if (isChecked)
				{
					radioButton.setChecked(true);
					VpnManager.getInstance(getActivity());
					// Drawing a checked row also makes it VpnManager's in-memory selection, so the
					// default server becomes selected once shown, though it is not saved.
					VpnManager.setSelectedDispatch(dispatchServer);
					itemName.setTextColor(getResources().getColor(R.color.vpnserver_list_item_check_text));
				}
				
				// Levels 1 to 3 get their own icon; 4 and any other value use signal4.
				switch (dispatchServer.getLevel()) {
				case 1:
					signalIcon.setImageResource(R.drawable.signal1);
					break;
				case 2:
					signalIcon.setImageResource(R.drawable.signal2);
					break;
				case 3:
					signalIcon.setImageResource(R.drawable.signal3);
					break;
				case 4:
					signalIcon.setImageResource(R.drawable.signal4);
					break;
				default:
					signalIcon.setImageResource(R.drawable.signal4);
					break;
				}
				
				//add server infos to RadioButton lists
				radioButtons.add(radioButton);
				progressBars.add(load);
				// Here the time view, not the name view, goes into itemNameViews.
				itemNameViews.add(time);
				String imgStr = "img_flag_" + dispatchServer.getCountry();
				int flagId = getResources().getIdentifier(imgStr, "drawable", VpnServerFragment.this.getActivity().getPackageName());
				if (flagId == 0) {
					flag.setImageDrawable(getResources().getDrawable(R.drawable.img_flag_0));
				} else {
					flag.setImageDrawable(getResources().getDrawable(flagId));
				}
				// Ids -1 and 0 have the substrings "aaa" and "aab" stripped from the shared
				// DispatchServer's name itself, and their time and progress views hidden.
				if ((dispatchServer.id == -1) || (dispatchServer.id == 0)) {
					dispatchServer.name = dispatchServer.name.replace("aaa", "").replace("aab", "");
					time.setVisibility(View.GONE);
					load.setVisibility(View.GONE);
				}
				itemNames.add(dispatchServer.name);				
				itemName.setText(dispatchServer.name);				
				break;
			}		
			return view;
		}
	}
}
