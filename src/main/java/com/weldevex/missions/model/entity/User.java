package com.weldevex.missions.model.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.miroro.store.wmsso.WMAccountManagerCallback;
import com.miroro.store.wmsso.WMAccountManagerServiceClient;
import com.miroro.store.wmsso.WMUser;
import com.okta.standin.OktaSignIn;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;

import java.sql.SQLException;

/**
 * The signed-in user. Only the logged user is stored, with its address; its email and
 * sessionKey authenticate every request (SSRequest). The mission stats are kept locally.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class User {

	@DatabaseField(id=true)
	private long id;

	@DatabaseField
	private String email;

	@DatabaseField
	private String firstName;

	@DatabaseField
	private String lastName;

	@DatabaseField
	private String sessionKey;

	@DatabaseField
	private String imageUrl;

	@DatabaseField(foreign=true, foreignAutoRefresh=true)
	private Address address;

	@DatabaseField
	private long priceShopClientId;

	@DatabaseField
	private boolean addProductEnabled;

	@DatabaseField
	private boolean vibrationsEnabled;

	/**
	 * True until the user has been offered the quick tour.
	 */
	@DatabaseField
	private boolean viewMobileHelp;

	// mission stats
	@DatabaseField
	private int missionsCompletedCount;

	@DatabaseField
	private int missionsTotalPrices;

	@DatabaseField
	private int missionsTotalIncentive;

	@DatabaseField
	private int missionsCredibilityScore;

	/**
	 * The profile photo just uploaded, kept in memory only.
	 */
	@JsonIgnore
	private Bitmap image;

	private static User loggedUser;
	/**
	 * The database loggedUser was read from; a new one (a new app instance) reads it again.
	 */
	private static SSDatabaseHelper loggedUserSource;

	public static synchronized User getLoggedUser() {
		SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
		if (loggedUserSource != helper) {
			loggedUserSource = helper;
			try {
				loggedUser = helper.getUserDao().queryBuilder().queryForFirst();
			} catch (SQLException e) {
				Logger.logE("Error loading logged user", e);
				loggedUser = null;
			}
		}
		return loggedUser;
	}

	/**
	 * Stores the user and its address as the only user and makes it the logged one.
	 */
	private static synchronized boolean saveLoggedUser(User user) {
		SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
		try {
			if (user.address == null) {
				user.address = new Address();
			}
			helper.getUserDao().deleteBuilder().delete();
			helper.getAddressDao().deleteBuilder().delete();
			helper.getAddressDao().create(user.address);
			helper.getUserDao().create(user);
		} catch (SQLException e) {
			Logger.logE("Error saving logged user", e);
			MyUtils.showInternalErrorToast();
			return false;
		}
		loggedUser = user;
		loggedUserSource = helper;
		return true;
	}

	// server calls

	/**
	 * Runs a request whose answer is the user with its session, and signs that user in.
	 */
	private static void login(Context context, SSRequest request, final SSFinishListener listener) {
		MyProgressDialog.show(context, context.getString(R.string.loading));
		request.setObjectTypeReference(new TypeReference<User>() {});
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String message, Object object) {
				MyProgressDialog.hide();
				boolean ok = request.isOk() && saveLoggedUser((User) object);
				listener.onFinish(ok, ok ? null : new SSError(request));
			}
		});
		request.exec();
	}

	public static void signIn(Activity activity, String email, String password, SSFinishListener listener) {
		SSRequest request = new SSRequest("v2/users/login", SSRequest.SSRequestMethod.POST);
		request.addParam("email", email);
		request.addParam("password", password);
		login(activity, request, listener);
	}

	/**
	 * Registers and signs in; a failure is shown here.
	 */
	public static void signUp(final Activity activity, String email, String password, final SSFinishListener listener) {
		SSRequest request = new SSRequest("v2/users/signup", SSRequest.SSRequestMethod.POST);
		request.addParam("email", email);
		request.addParam("password", password);
		login(activity, request, new SSFinishListener() {
			@Override
			public void onFinish(boolean success, SSError error) {
				if (!success) {
					MyAlertDialog.showError(activity, error);
				}
				listener.onFinish(success, error);
			}
		});
	}

	/**
	 * Gets the user of the sign-on service (its login screen if needed), then signs in to the
	 * server with its id and token. No user from the service finishes with a null error.
	 */
	public static void signInSSO(final Activity activity, final SSFinishListener listener) {
		new WMAccountManagerServiceClient(activity).getUser(activity, new WMAccountManagerCallback() {
			@Override
			public void onSuccess(WMUser wmUser) {
				if (wmUser == null) {
					listener.onFinish(false, null);
					return;
				}
				SSRequest request = new SSRequest("v2/users/login/sso", SSRequest.SSRequestMethod.POST);
				request.addParam("userId", wmUser.getUserId());
				request.addParam("token", wmUser.getToken());
				login(activity, request, listener);
			}

			@Override
			public void onError(Throwable error) {
				listener.onFinish(false, new SSError(error.getMessage()));
			}
		});
	}

	/**
	 * Signs in with Okta, then to the server with the Okta identity's email.
	 */
	public static void signInOkta(final Activity activity, final SSFinishListener listener) {
		OktaSignIn.signIn(activity, new OktaSignIn.Callback() {
			@Override
			public void onSignedIn(String email) {
				SSRequest request = new SSRequest("v2/users/login/okta", SSRequest.SSRequestMethod.POST);
				request.addParam("email", email);
				login(activity, request, listener);
			}

			@Override
			public void onError(String message) {
				listener.onFinish(false, new SSError(message));
			}
		});
	}

	/**
	 * Succeeds when the server knows the email.
	 */
	public static void checkEmail(String email, final SSFinishListener listener) {
		SSRequest request = new SSRequest("v2/users/checkEmail");
		request.addParam("email", email);
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String message, Object object) {
				listener.onFinish(request.isOk(), new SSError(request));
			}
		});
		request.exec();
	}

	/**
	 * Asks the server to email a password reset link, and tells the user the outcome.
	 */
	public static void resetPassword(final Context context, String email) {
		MyProgressDialog.show(context, context.getString(R.string.loading));
		SSRequest request = new SSRequest("v2/users/resetPassword", SSRequest.SSRequestMethod.POST);
		request.addParam("email", email);
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String message, Object object) {
				MyProgressDialog.hide();
				if (request.isOk()) {
					MyAlertDialog.showMessage(context, MyAlertDialog.MyAlertDialogType.INFO, context.getString(R.string.success), context.getString(R.string.password_reset_sent));
				} else {
					MyAlertDialog.showError(context, new SSError(request));
				}
			}
		});
		request.exec();
	}

	/**
	 * Admin only: signs in as the user of the given email, with a session the server grants to
	 * the logged admin.
	 */
	public static void authorize(Context context, String email, SSFinishListener listener) {
		SSRequest request = new SSRequest("v2/users/authorize", SSRequest.SSRequestMethod.POST);
		request.addParam("email", email);
		login(context, request, listener);
	}

	/**
	 * Ends the session on the server, deletes all local data (prices and photos not uploaded yet
	 * are lost) and restarts the app, which then asks for a sign-in.
	 */
	public static void logout() {
		User user = getLoggedUser();
		if (user == null) {
			return;
		}
		SSRequest request = new SSRequest("v2/users/logout", SSRequest.SSRequestMethod.POST);
		request.setUser(user);
		request.exec();

		synchronized (User.class) {
			try {
				SSDatabaseHelper.getInstance().clearTables();
			} catch (SQLException e) {
				Logger.logE("Error clearing data on logout", e);
			}
			loggedUser = null;
		}
		Context context = Config.getApplicationContext();
		Config.getPreferences(context).edit().remove("lastCompleteImagesCount").remove("lastCompletePricesCount")
				.remove("mainActivitySelectedItem").apply();

		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Sends the profile (names, email, photo URL, address) and, when not null, a new password.
	 */
	public void updateOnServer(String password, final SSFinishListener listener) {
		SSRequest request = new SSRequest(String.format("v2/users/%d", id), SSRequest.SSRequestMethod.PUT);
		request.addParam("email", email);
		request.addParam("firstName", firstName);
		request.addParam("lastName", lastName);
		request.addParam("imageUrl", imageUrl);
		request.addParam("address", address);
		if (password != null) {
			request.addParam("password", password);
		}
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String message, Object object) {
				listener.onFinish(request.isOk(), new SSError(request));
			}
		});
		request.exec();
	}

	/**
	 * Checks the new password (not empty, confirmed) and sets it; errors are shown here.
	 */
	public void changePassword(String newPassword, String confirmPassword, final Context context, final SSFinishListener listener) {
		String error = null;
		if (newPassword.length() == 0) {
			error = context.getString(R.string.password_empty);
		} else if (!newPassword.equals(confirmPassword)) {
			error = context.getString(R.string.passwords_not_match2);
		}
		if (error != null) {
			MyAlertDialog.showMessage(context, MyAlertDialog.MyAlertDialogType.WARNING, context.getString(R.string.uh_oh), error);
			listener.onFinish(false, new SSError(error));
			return;
		}

		MyProgressDialog.show(context, context.getString(R.string.updating));
		updateOnServer(newPassword, new SSFinishListener() {
			@Override
			public void onFinish(boolean success, SSError error) {
				MyProgressDialog.hide();
				if (!success) {
					MyAlertDialog.showError(context, error);
				}
				listener.onFinish(success, error);
			}
		});
	}

	/**
	 * Tells the server the quick tour has been offered, so it is not offered again.
	 */
	public void removeViewMobileHelp() {
		new SSRequest(String.format("v2/users/%d/viewMobileHelp", id), SSRequest.SSRequestMethod.DELETE).exec();
	}

	/**
	 * Shows the photo just uploaded, else the one at imageUrl.
	 */
	public void displayImage(ImageView imageView) {
		if (image != null) {
			imageView.setImageBitmap(image);
		} else {
			SSImageLoader.displayImage(imageUrl, imageView, R.drawable.profile_no_photo);
		}
	}

	//get set

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public long getPriceShopClientId() {
		return priceShopClientId;
	}

	public void setPriceShopClientId(long priceShopClientId) {
		this.priceShopClientId = priceShopClientId;
	}

	public boolean isAddProductEnabled() {
		return addProductEnabled;
	}

	public void setAddProductEnabled(boolean addProductEnabled) {
		this.addProductEnabled = addProductEnabled;
	}

	public boolean getVibrationsEnabled() {
		return vibrationsEnabled;
	}

	public void setVibrationsEnabled(boolean vibrationsEnabled) {
		this.vibrationsEnabled = vibrationsEnabled;
	}

	public boolean isViewMobileHelp() {
		return viewMobileHelp;
	}

	public void setViewMobileHelp(boolean viewMobileHelp) {
		this.viewMobileHelp = viewMobileHelp;
	}

	public int getMissionsCompletedCount() {
		return missionsCompletedCount;
	}

	public void setMissionsCompletedCount(int missionsCompletedCount) {
		this.missionsCompletedCount = missionsCompletedCount;
	}

	public int getMissionsTotalPrices() {
		return missionsTotalPrices;
	}

	public void setMissionsTotalPrices(int missionsTotalPrices) {
		this.missionsTotalPrices = missionsTotalPrices;
	}

	public int getMissionsTotalIncentive() {
		return missionsTotalIncentive;
	}

	public void setMissionsTotalIncentive(int missionsTotalIncentive) {
		this.missionsTotalIncentive = missionsTotalIncentive;
	}

	public int getMissionsTotalCredibilityScore() {
		return missionsCredibilityScore;
	}

	public void setMissionsCredibilityScore(int missionsCredibilityScore) {
		this.missionsCredibilityScore = missionsCredibilityScore;
	}
}
