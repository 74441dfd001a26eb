/*
 * Builds the settings list screen. refresh fills a fixed sequence of item types, SettingsAdapter
 * turns each type into a SettingsItemView row, and the item click listener maps the tapped type to
 * an action: an email chooser, a web page, the password screen or a logout confirmation. The items
 * list is the shared state: the adapter and the click listener both index it by list position, so
 * its order is the order on screen. The force-scan-swap row acts through its own switch, which
 * saves a boolean preference.
 */
package com.weldevex.missions.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.ui.SSFragment;
import com.weldevex.missions.ui.WebViewActivity;
import com.weldevex.missions.utils.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the settings screen, it displays the options in a list like "Contact us", "Terms of use", "Privacy policy" etc.
 */
public class SettingsFragment extends SSFragment {

	private ListView listView;
	/**
	 * Created at field initialisation so that refresh, called from onCreate, can notify it before
	 * onCreateView attaches it to the list.
	 */
	private SettingsAdapter adapter = new SettingsAdapter();

	/**
	 * Position i in this list is row i; rendering and click dispatch both read it by position.
	 */
	private List<ItemType> items = new ArrayList<SettingsFragment.ItemType>();
	private boolean pushNotificationsExpanded = true;
	
	private enum ItemType {
		VERSION, FEEDBACK, TERMS, PRIVACY, CHANGE_PASSWORD, PASSWORD_EXPANDED, FORCE_SCAN_SWAP, LOGOUT
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so the items are already filled when the list first asks for a
		// count.
		refresh();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be an SSActivity; any other host throws a
		// ClassCastException while attaching.
		super.onAttach(activity);
		((SSActivity) activity).clearActionMenuItems();
	}
	
	
	private void refresh() {
		// Clearing first lets refresh be called again without duplicating rows.
		items.clear();

		items.add(ItemType.CHANGE_PASSWORD);
		items.add(ItemType.FEEDBACK);
		items.add(ItemType.TERMS);
		items.add(ItemType.PRIVACY);
		items.add(ItemType.FORCE_SCAN_SWAP);
		items.add(ItemType.LOGOUT);
		items.add(ItemType.VERSION);
		// Harmless before the list exists; once the adapter is attached, this redraws the rows.
		adapter.notifyDataSetChanged();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout containerView = (LinearLayout) inflater.inflate(R.layout.fragment_settings, container, false);

		// settings list
		listView = (ListView) containerView.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// VERSION and FORCE_SCAN_SWAP have no case, so tapping those rows does nothing
				// here.
				switch (items.get(position)) {
				case FEEDBACK:
					Amplitude.getInstance().logEvent("Settings - Contact Us");
					intent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the choice to mail-capable apps, and
					// createChooser always shows a picker rather than a remembered default.
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Us (Android)");
					intent.putExtra(Intent.EXTRA_TEXT, Config.createEmailFooter());
					startActivity(Intent.createChooser(intent, "Send Email"));
					break;
				case TERMS:
					intent = new Intent(getContext(), WebViewActivity.class);
					// The title and the url are passed as extras under the keys "title" and "url".
					intent.putExtra("title", getString(R.string.terms_and_conditions_capitalize));
					intent.putExtra("url", "https://docs.company.example/dist-current/terms.html");
					startActivity(intent);
					break;
				case PRIVACY:
					intent = new Intent(getContext(), WebViewActivity.class);
					intent.putExtra("title", getString(R.string.privacy_policy));
					intent.putExtra("url", "https://docs.company.example/dist-current/privacy.html");
					startActivity(intent);
					break;
				case CHANGE_PASSWORD:
					Amplitude.getInstance().logEvent("Settings - Change password");
					intent = new Intent(getSSActivity(), ChangePasswordActivity.class);
					startActivity(intent);
					break;
				case LOGOUT:
					logout();
					break;
				}
			}
		});

		return containerView;
	}
	
	private void logout(){
		String message = "";
		// The warning is prepended only when either count is above zero. For example, 2
		// submissions and 0 images give the warning, a space, then the confirmation text.
		if (PriceSubmission.getSubmissionsCount(false, 0) > 0 || PriceSubmissionImage.getImagesCount(false, 0) > 0){
			message += getString(R.string.logout_warning) + " ";
		}
		message += getString(R.string.logout_confirm);
		MyAlertDialog.showDialog(getContext(), MyAlertDialog.MyAlertDialogType.INFO, getString(R.string.logout), message, getString(R.string.yes), getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only when the user confirms. The negative listener is null, so cancelling
				// takes no action here.
				User.logout();
			}
		}, null);		
	}
	
	
	/**
	 * Adapter for the list of settings items.
	 */
	private class SettingsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns null, and getItemId returns 0; the click listener reads items by position
			// instead of going through either method.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingsItemView itemView;
			// A recycled view is reused only if it is a SettingsItemView; anything else is
			// replaced with a fresh one.
			if (convertView instanceof SettingsItemView) {
				itemView = (SettingsItemView) convertView;
			} else {
				itemView = new SettingsItemView(getContext());
			}

			// Colour and gravity are reset on every bind because a recycled view may still carry
			// the red, centred title of the LOGOUT row.
			itemView.tvTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_gray));
			itemView.tvTitle.setGravity(Gravity.LEFT);
			
			// Each case sets the visibility of every part it shows or hides, since a recycled view
			// keeps whatever the previous row type left.
			switch (items.get(position)) {
			case FEEDBACK:
				// contact us
				itemView.tvTitle.setVisibility(View.VISIBLE);
				itemView.tvTitle.setText(R.string.contact_us);
				itemView.tvDesc.setVisibility(View.GONE);
				itemView.layoutSwitch.setVisibility(View.GONE);
				itemView.ivArrow.setVisibility(View.GONE);
				break;
			case TERMS:
				itemView.tvTitle.setVisibility(View.VISIBLE);
				itemView.tvTitle.setText(R.string.terms_and_conditions_capitalize);
				itemView.tvDesc.setVisibility(View.GONE);
				itemView.layoutSwitch.setVisibility(View.GONE);
				itemView.ivArrow.setVisibility(View.GONE);
				break;
			case PRIVACY:
				// privacy policy
				itemView.tvTitle.setVisibility(View.VISIBLE);
				itemView.tvTitle.setText(R.string.privacy_policy);
				itemView.tvDesc.setVisibility(View.GONE);
				itemView.layoutSwitch.setVisibility(View.GONE);
				itemView.ivArrow.setVisibility(View.GONE);
				break;
			case CHANGE_PASSWORD:
				// change password
				itemView.tvTitle.setVisibility(View.VISIBLE);
				itemView.tvTitle.setText(R.string.change_password);
				itemView.tvDesc.setVisibility(View.GONE);
				itemView.layoutSwitch.setVisibility(View.GONE);
				itemView.ivArrow.setVisibility(View.GONE);
				break;
			case LOGOUT:
				// logout
				itemView.tvTitle.setVisibility(View.VISIBLE);
				itemView.tvTitle.setText(R.string.logout);
				itemView.tvTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.red));
				itemView.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
				itemView.tvDesc.setVisibility(View.GONE);
				itemView.layoutSwitch.setVisibility(View.GONE);
				itemView.ivArrow.setVisibility(View.GONE);
				break;
			case VERSION:
				itemView.tvTitle.setVisibility(View.VISIBLE);
				itemView.tvTitle.setText(R.string.version);
				itemView.tvDesc.setVisibility(View.VISIBLE);
				itemView.tvDesc.setText(Config.getAppVersion());
				itemView.layoutSwitch.setVisibility(View.GONE);
				itemView.ivArrow.setVisibility(View.GONE);
				break;
			case FORCE_SCAN_SWAP:
				itemView.tvTitle.setVisibility(View.VISIBLE);
				itemView.tvTitle.setText(R.string.force_scan_swap);
				itemView.tvDesc.setVisibility(View.GONE);
				itemView.layoutSwitch.setVisibility(View.VISIBLE);
				// The stored value defaults to false when it has never been saved.
				itemView.switchButton.setChecked(Config.getPreferences(getContext()).getBoolean("forceScanSwap", false));
				// Registered after setChecked, so restoring the stored value does not trigger this
				// listener; a listener left on a recycled view would only rewrite the same key
				// with the value just read.
				itemView.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
						Config.savePreference(getContext(), "forceScanSwap", value);
					}
				});
				itemView.ivArrow.setVisibility(View.GONE);
				break;
			case PASSWORD_EXPANDED:
				itemView.layoutOld.setVisibility(View.GONE);
				itemView.layoutSwitch.setVisibility(View.GONE);
				itemView.ivArrow.setVisibility(View.GONE);
				itemView.layoutPassword.setVisibility(View.VISIBLE);
				break;
			}

			return itemView;
		}
	}
}
