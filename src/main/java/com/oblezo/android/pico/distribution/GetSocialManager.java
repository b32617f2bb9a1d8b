/*
 * Connects the app user to the GetSocial SDK, shows its invite screen and tracks referrals. init
 * calls setId to seed a stored id from the CMS login name. While the SDK user is anonymous, init
 * then attaches a custom identity through login, waiting for SDK initialization if needed. The
 * caller learns the outcome through GetSocialCallback.onLogin. initIds caches the SDK user id and,
 * asynchronously, the referrer's subscriber id in static fields that getCreateAccountLink later
 * adds to the sign-up URL.
 */
package com.oblezo.android.pico.distribution;

import android.util.Log;

import androidx.annotation.Nullable;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import im.getsocial.sdk.Callback;
import im.getsocial.sdk.CompletionCallback;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.GetSocialException;
import im.getsocial.sdk.invites.FetchReferralDataCallback;
import im.getsocial.sdk.invites.ReferralData;
import im.getsocial.sdk.ui.GetSocialUi;
import im.getsocial.sdk.ui.invites.InviteUiCallback;
import im.getsocial.sdk.usermanagement.AddAuthIdentityCallback;
import im.getsocial.sdk.usermanagement.AuthIdentity;
import im.getsocial.sdk.usermanagement.ConflictUser;
import im.getsocial.sdk.usermanagement.PublicUser;

import java.util.Map;

public class GetSocialManager {

	private final static String TAG = "GetSocialManager";

	/**
	 * Reports true when the feature is disabled or the SDK user is already identified, and false
	 * when the user is anonymous and no id is stored. Otherwise the result comes from login.
	 */
	public static void init(final GetSocialCallback callback) {

		if (isEnabled()) {

			setId();

			boolean anonymous = GetSocial.User.isAnonymous();
			Log.d(TAG, "anonymous " + anonymous);

			if (anonymous) {

				final String id = Prefs2.getString(Prefs2.PF.GET_SOCIAL_ID);

				if (id != null) {

					Log.d(TAG, "init");

					// Deferring through whenInitialized keeps login from calling the SDK before it
					// is ready.
					if (GetSocial.isInitialized()) {
						login(callback, id);
					} else {
						GetSocial.whenInitialized(new Runnable() {
							public void run() {
								login(callback, id);
							}
						});
					}

				} else {
					Log.d(TAG, "no id");
					if (callback != null) {
						callback.onLogin(false);
					}
				}

			} else if (callback != null) {
				callback.onLogin(true);
			}

		} else if (callback != null) {
			callback.onLogin(true);
		}
	}

	/**
	 * Writes the stored id only when none exists, so an id already saved is kept even if the CMS
	 * login name later differs.
	 */
	public static void setId() {

		Log.d(TAG, "setId " + isEnabled());

		if (isEnabled()) {

			String getSocialId = Prefs2.getString(Prefs2.PF.GET_SOCIAL_ID);
			Log.d(TAG, "current socialID: " + getSocialId);

			if (getSocialId == null) {
				String loginName = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RING_LEADER_LOGIN_NAME);
				Log.d(TAG, "loginName " + loginName);
				Prefs2.setString(Prefs2.PF.GET_SOCIAL_ID, loginName);
			}
		}
	}

	public static void login(final GetSocialCallback callback, final String id) {
		Log.d(TAG, "login " + id);

		// Derived token, for example an id of "a" hashes to 97 and gives "97". String.hashCode is
		// fixed for a given string, so the same id always produces the same token across logins.
		String uniqueId = String.valueOf(id.hashCode());

		String provider = AndroidAdapter.getContext().getString(R.string.get_social_provider);
		Log.d(TAG, "provider: " + provider);

		// Custom identity: provider name from resources, the stored id as user id, and the hash as
		// its token.
		final AuthIdentity identity = AuthIdentity.createCustomIdentity(provider, id, uniqueId);

		GetSocial.User.addAuthIdentity(identity, new AddAuthIdentityCallback() {

			@Override
			public void onComplete() {
				Log.d(TAG, "Successfully logged into " + id);

				if (callback != null) {
					callback.onLogin(true);
				}
			}

			@Override
			public void onFailure(GetSocialException e) {
				Log.d(TAG, "Failed to log into " + id + ", exception: " + e.getMessage());

				if (callback != null) {
					callback.onLogin(false);
				}
			}

			// The identity already belongs to another GetSocial user, so the session switches to
			// that user instead of failing, and the switch result decides onLogin.
			@Override
			public void onConflict(ConflictUser conflictUser) {
				Log.d(TAG, "onConflict " + conflictUser.getDisplayName());

				GetSocial.User.switchUser(identity, new CompletionCallback() {
					@Override
					public void onSuccess() {
						Log.d(TAG, "switched user success");

						if (callback != null) {
							callback.onLogin(true);
						}
					}

					@Override
					public void onFailure(GetSocialException e) {
						Log.d(TAG, "switched user failed " + e.getMessage());

						if (callback != null) {
							callback.onLogin(false);
						}
					}
				});
			}
		});
	}

	public static void invite() {

		Log.d(TAG, "invite");

		boolean anonymous = GetSocial.User.isAnonymous();
		Log.d(TAG, "anonymous " + anonymous);

		// Anonymous users get no invite screen at all.
		if (!anonymous) {

			boolean configLoaded = GetSocialUi.loadConfiguration(AndroidAdapter.getContext(), "getsocial/ui-config.json");

			Log.i(TAG, "UI configuration was loaded successfully: " + configLoaded);

			// All three invite callbacks only log, and nothing is reported back to the caller.
			boolean wasShown = GetSocialUi.createInvitesView().setInviteCallback(new InviteUiCallback() {

				@Override
				public void onComplete(String channelId) {
					Log.d(TAG, "Invite was successfully sent.");
				}

				@Override
				public void onCancel(String channelId) {
					Log.d(TAG, "Invite canceled.");
				}

				@Override
				public void onError(String channelId, Throwable error) {
					Log.d(TAG, "Error sending invite.");
				}

			}).show();

			Log.d(TAG, "wasShown: " + wasShown);
		}
	}

	/**
	 * Written by initIds and read by getCreateAccountLink. Both stay null until initIds runs, and
	 * subscriberId is set only after the referral lookup and the referrer fetch both succeed.
	 */
	private static String getSocialId;
	private static String subscriberId;

	public static void initIds() {

		if (isEnabled()) {

			getSocialId = GetSocial.User.getId();
			Log.d(TAG, "getSocialId: " + getSocialId);

			GetSocial.getReferralData(new FetchReferralDataCallback() {

				@Override
				public void onSuccess(@Nullable ReferralData referralData) {

					if (referralData != null) {

						// Referrer's GetSocial user guid from the referral link parameters. If it
						// is absent, no subscriber id is looked up.
						String userGuid = (String) referralData.getLinkParams().get("$referrer_user_guid");
						Log.d(TAG, "userGuid: " + userGuid);

						if (userGuid != null) {

							GetSocial.getUserById(userGuid, new Callback<PublicUser>() {

								@Override
								public void onSuccess(PublicUser user) {
									Map<String, String> map = user.getAuthIdentities();
									Log.d(TAG, "map: " + map);

									String key = AndroidAdapter.getContext().getString(R.string.get_social_subscriber_id_key);
									Log.d(TAG, "key: " + key);

									// Takes the subscriber id only if the referrer has an identity
									// under the configured key, so subscriberId otherwise keeps
									// its previous value.
									if (map.containsKey(key)) {
										subscriberId = map.get(key);
										Log.d(TAG, "subscriberId: " + subscriberId);
									}
								}

								@Override
								public void onFailure(GetSocialException exception) {
									Log.d(TAG, "onFailure getUserById " + exception);
								}
							});
						}

					} else {
						Log.d(TAG, "No referral data found");
					}
				}

				@Override
				public void onFailure(GetSocialException exception) {
					Log.d(TAG, "Failed to retrieve referral data, error" + exception);
				}
			});
		}
	}

	public static String getCreateAccountLink() {

		String createAccountLink = AndroidAdapter.getContext().getString(R.string.ringleader_create_account_url);
		StringBuilder link = new StringBuilder(createAccountLink);

		// Both ids are required. For example, with subscriberId S and getSocialId G the result is
		// the base URL plus "?subscriber=S&GS_subscriber=G". A call made before the asynchronous
		// lookup completes returns the bare URL.
		if (getSocialId != null && subscriberId != null) {
			link.append("?subscriber=");
			link.append(subscriberId);
			link.append("&GS_subscriber=");
			link.append(getSocialId);
		}

		Log.d(TAG, "link: " + link.toString());

		return link.toString();
	}

	public static boolean isEnabled() {
		return PicoUtils.getStringBoolean(R.string.get_social_enable);
	}

	public interface GetSocialCallback {

		void onLogin(boolean success);
	}
}
