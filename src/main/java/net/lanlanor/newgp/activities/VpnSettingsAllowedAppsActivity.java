package net.lanlanor.newgp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lanlanor.newgp.R;

/**
 * Lists the installed apps; a checked app bypasses the VPN. The picks are the string set "apps" in
 * the "AllowedApps" preferences, which ConnectFragment adds to the config's disallowed apps.
 */
public class VpnSettingsAllowedAppsActivity extends ThemedActivity {
	private List<ApplicationInfo> apps;
	private Set<String> picked;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnallowedapps);
		setupWindow();

		((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_setting_allowed_apps_title);

		final PackageManager pm = getPackageManager();
		apps = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			if (!info.packageName.equals(getPackageName())) apps.add(info);
		}
		Collections.sort(apps, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo a, ApplicationInfo b) {
				return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());
			}
		});
		final SharedPreferences prefs = getSharedPreferences("AllowedApps", Context.MODE_PRIVATE);
		// A copy: the set getStringSet returns must not be changed.
		picked = new HashSet<String>(prefs.getStringSet("apps", new HashSet<String>()));

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return apps.size();
			}

			@Override
			public Object getItem(int position) {
				return apps.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = LayoutInflater.from(VpnSettingsAllowedAppsActivity.this).inflate(R.layout.vpnallowedapps_item, parent, false);
				}
				ApplicationInfo info = apps.get(position);
				((ImageView) view.findViewById(R.id.allowed_app_icon)).setImageDrawable(info.loadIcon(pm));
				((TextView) view.findViewById(R.id.allowed_app_name)).setText(info.loadLabel(pm));
				((CheckBox) view.findViewById(R.id.allowed_app_check)).setChecked(picked.contains(info.packageName));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.allowed_apps_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = apps.get(position).packageName;
				if (!picked.remove(name)) picked.add(name);
				prefs.edit().putStringSet("apps", picked).commit();
				adapter.notifyDataSetChanged();
			}
		});
	}
}
