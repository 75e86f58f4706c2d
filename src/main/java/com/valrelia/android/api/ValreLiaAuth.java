/*
 * Holds one signed-in account's session (user id, access keys, expiry, profile and activation
 * flag) and fills it from server JSON replies or from stored user parcelables. Every reply goes
 * through parseJson, and most then go through checkResponseObject, which turns any non-zero "code"
 * into a ValreLiaExceptionCode. The apply* methods then overwrite instance fields in place, so one
 * object is built up over a login flow by its successive replies. Static helpers only validate or
 * extract values and keep no state, while writeToParcel and the Parcel constructor carry the full
 * state across process boundaries in one fixed field order.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.Constants;
import com.valrelia.android.model.Country;
import com.valrelia.android.model.Coupon;
import com.valrelia.android.model.Notice;
import com.valrelia.android.model.RSAModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.pay.model.MyCardOrder;
import com.valrelia.android.utils.CountryCache;
import com.valrelia.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ValreLiaAuth implements Parcelable {

	public String userId; // 用户ID

	public String accessKey; // 用户密钥
	public String expires;// access_key有效期
	/**
	 * Set by computeExpires to the raw "expires" value from the server, while expires holds the
	 * earlier derived refresh point.
	 */
	public String longExpires; // 长期有效期
	public String userName; // 用户名
	public String avatar; // 头像链接
	/**
	 * Larger avatar URL, filled from s_avatar or the "s_face" reply field.
	 */
	public String bigAvatar;
	public String thirdAccessKey; // AK
	public boolean activated; // 是否已激活
	public RSAModel rsa; // 密码传输
	public Coupon coupon;// 优惠券
	public Notice notice;// 公告

	public ValreLiaAuth() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later value.
	 */
	protected ValreLiaAuth(Parcel in) {
		userId = in.readString();
		accessKey = in.readString();
		expires = in.readString();
		longExpires = in.readString();
		userName = in.readString();
		avatar = in.readString();
		bigAvatar = in.readString();
		thirdAccessKey = in.readString();
		// The flag travels as one byte, and any non-zero byte means activated.
		activated = in.readByte() != 0;
		rsa = in.readParcelable(RSAModel.class.getClassLoader());
		coupon = in.readParcelable(Coupon.class.getClassLoader());
		notice = in.readParcelable(Notice.class.getClassLoader());
	}

	/**
	 * Unlike fromUser, the third-party access key is not copied here and stays null.
	 */
	public static ValreLiaAuth fromTouristUser(TouristUserParceable tourUser) {
		ValreLiaAuth auth = new ValreLiaAuth();
		auth.userId = String.valueOf(tourUser.uid);
		auth.accessKey = tourUser.access_token;
		auth.expires = String.valueOf(tourUser.expire_in);
		auth.longExpires = String.valueOf(tourUser.long_expire_in);
		auth.userName = tourUser.nickname;
		auth.avatar = tourUser.avatar;
		auth.bigAvatar = tourUser.s_avatar;
		// A null activation is written back into the caller's object as "true", so the source
		// parcelable is changed too.
		if (tourUser.activation == null) {
			tourUser.activation = "true";
		}
		// Boolean.valueOf yields true only for "true" in any letter case; any other text, such as
		// "1", gives false.
		auth.activated = Boolean.valueOf(tourUser.activation);
		return auth;
	}

	public static ValreLiaAuth fromUser(UserParcelable user) {
		ValreLiaAuth auth = new ValreLiaAuth();
		auth.userId = String.valueOf(user.uid);
		auth.accessKey = user.access_token;
		auth.expires = String.valueOf(user.expire_in);
		auth.longExpires = String.valueOf(user.long_expire_in);
		auth.userName = user.nickname;
		auth.avatar = user.avatar;
		auth.bigAvatar = user.s_avatar;
		auth.thirdAccessKey = user.third_accessKey;
		if (user.activation == null) {
			user.activation = "true";
		}
		auth.activated = Boolean.valueOf(user.activation);
		return auth;
	}

	/**
	 * Returns normally only when the reply parses as a JSON object whose code is 0; otherwise it
	 * throws.
	 */
	public static void checkResponse(String resp) throws ValreLiaExceptionCode {
		try {
			JSONObject jsonObject = parseJson(resp);
			checkResponseObject(jsonObject);
		} catch (JSONException e) {
			throw new ValreLiaExceptionCode(e);
		}
	}

	public static void checkResponseObject(JSONObject jsonObject) throws ValreLiaExceptionCode {
		// A missing "code" defaults to -1, so a reply without a code counts as an error.
		int code = jsonObject.optInt("code", -1);
		if (code != 0) {
			String msg = jsonObject.optString("message", "invalid response");
			throw new ValreLiaExceptionCode(code, msg, jsonObject);
		}
	}

	/**
	 * Same mapping as fromUser except that the login name (username) is used instead of the
	 * nickname and no third-party key is copied.
	 */
	public static ValreLiaAuth fromUsername(UserParcelable user) {
		ValreLiaAuth auth = new ValreLiaAuth();
		auth.userId = String.valueOf(user.uid);
		auth.accessKey = user.access_token;
		auth.expires = String.valueOf(user.expire_in);
		auth.longExpires = String.valueOf(user.long_expire_in);
		auth.userName = user.username;
		auth.avatar = user.avatar;
		auth.bigAvatar = user.s_avatar;
		if (user.activation == null) {
			user.activation = "true";
		}
		auth.activated = Boolean.valueOf(user.activation);
		return auth;
	}

	/**
	 * Never returns false: an invalid reply throws, so the result is always true when the method
	 * returns.
	 */
	public static boolean isResponseValid(String resp) throws ValreLiaExceptionCode {
		try {
			JSONObject jsonObject = parseJson(resp);
			checkResponseObject(jsonObject);
		} catch (JSONException e) {
			throw new ValreLiaExceptionCode(e);
		}
		return true;
	}

    /**
     * The context is not used; the check is the same as checkResponse.
     */
    public static void verifyResponse(Context context, String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject jsonObject = parseJson(resp);
            checkResponseObject(jsonObject);
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * Parses the notice only after the code check, so the stored code is always 0 here.
     */
    public static Notice parseNotice(Context context, String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);
            int code = json.optInt("code");
            String message = json.optString("message");
            // Login stays open (1) when the field is absent; the other numeric fields default to 0
            // and the text fields to "".
            int open_login = json.optInt("open_login", 1);
            int has_notice = json.optInt("has_notice");
            String title = json.optString("title");
            int type = json.optInt("type");
            String image_url = json.optString("image_url");
            String content = json.optString("content");
            long start_time = json.optLong("start_time");
            long end_time = json.optLong("end_time");

            return new Notice(code, message, open_login, has_notice, title, type, image_url, content, start_time, end_time);

        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
            throw new ValreLiaExceptionCode(e);
        }
    }


    /**
     * Returns "" when the reply has no "key" field.
     */
    public static String parseKey(String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);
            return json.optString("key");
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    public static JSONObject parseJson(String jsonStr)
            throws ValreLiaExceptionCode, JSONException {
        // Null and "" both map to error -10002 before any parsing is tried.
        if (TextUtils.isEmpty(jsonStr)) {
            throw new ValreLiaExceptionCode(-10002);
        }
        // nextValue reads only the first JSON value, so a top-level array, string or number fails
        // the instanceof check and gives -10001, with the raw reply appended to the message.
        Object jsonObject = new JSONTokener(jsonStr).nextValue();
        if ((jsonObject == null) || (!(jsonObject instanceof JSONObject))) {
            throw new ValreLiaExceptionCode(-10001,
                    ValreLiaExceptionCode.getErrorMessage(-10001) + jsonStr);
        }
        return (JSONObject) jsonObject;
    }

    public String saveUserId(Context context, String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);
            // getString throws JSONException when "uid" is missing, which is rethrown as
            // ValreLiaExceptionCode before the store is touched.
            String uid = json.getString("uid");
            // Loads the stored user, replaces only its uid and writes it back, so the other stored
            // fields are kept.
            UserParcelable up = new AccountStore(context).getUser();
            up.uid = uid;
            new AccountStore(context).saveUser(up);
            return uid;
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }


	/**
	 * Derives the refresh point two thirds of the way from now to the server expiry; for example,
	 * now = 1,000,000 and expires = 4,000,000 give (3,000,000 × 2 / 3) + 1,000,000 = 3,000,000.
	 */
	public String computeExpires(JSONObject json, Context context) {
		long currTime = ApiConfig.getServerTime();
        // When "expires" is absent, the default is now plus 30 days counted in milliseconds, so
        // the server time is assumed to be in the same unit.
        String expiresIn = json.optString("expires", String.valueOf(currTime + 30L * 24L * 3600L * 1000L));

        // Long.valueOf throws NumberFormatException on a non-numeric "expires", and the
        // JSONException handlers of the callers do not catch it.
        long result = (Long.valueOf(expiresIn) - currTime) * 2L / 3L + currTime;
        longExpires = expiresIn;
        // A negative result means the expiry lies far in the past; it is still returned, but first
        // reported to the collection API under the tag "expires_91001".
        if (result < 0) {
            new CollectApi(context).report("1", System.currentTimeMillis() + "",
                    expiresIn, "", "expires_91001");
        }

        return String.valueOf(result);
	}

	/**
	 * Resets name and both avatars to the defaults first, then copies only the non-empty values
	 * from auth; a null auth leaves just the defaults.
	 */
	public void updateFrom(ValreLiaAuth auth) {
		userName = Constants.DEFAULT_USER_NAME;
		avatar = Constants.DEFAULT_AVATAR;
		bigAvatar = Constants.DEFAULT_AVATAR;
		if (auth != null) {
			if (!TextUtils.isEmpty(auth.userName)) {
				userName = auth.userName;
			}
			if (!TextUtils.isEmpty(auth.avatar)) {
				avatar = auth.avatar;
			}
			if (!TextUtils.isEmpty(auth.bigAvatar)) {
				bigAvatar = auth.bigAvatar;
			}
			// Keys and user id are not reset, so an empty source value keeps the current one;
			// expires and activation are never copied.
			if (!TextUtils.isEmpty(auth.accessKey)) {
				accessKey = auth.accessKey;
			}
			if (!TextUtils.isEmpty(auth.thirdAccessKey)) {
				thirdAccessKey = auth.thirdAccessKey;
			}
			if (!TextUtils.isEmpty(auth.userId)) {
				userId = auth.userId;
			}
		}
	}

    public void applyLoginResponse(String response, Context context) throws ValreLiaExceptionCode {
        try {
            JSONObject jsonObject = parseJson(response);
            // The fields are assigned before the code is checked, so a failing reply still
            // overwrites uid, access key and both expiry fields before the throw.
            userId = jsonObject.optString("uid");
            accessKey = jsonObject.optString("access_key");
            expires = computeExpires(jsonObject, context);
            int code = jsonObject.optInt("code", -1);
            // Code 500001 is accepted as a success for an account that still needs activation;
            // every other non-zero code throws.
            if (code != 0 && code != 500001) {
                String message = jsonObject.optString("message", "invalid response");
                throw new ValreLiaExceptionCode(code, message, jsonObject);
            }

            this.activated = code != 500001;
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    public void loadCountryList(Context context, String resp) throws ValreLiaExceptionCode { // 解析国家地区信息
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);

            // The list is read as text and parsed a second time as its own JSON object.
            String data = json.getString("countryList");

            JSONObject countryListDataJson = new JSONObject(data);

            JSONArray jsonList = countryListDataJson.getJSONArray("list");
            List<Country> list = new ArrayList<>();
            // Any entry missing id, cname or country_id throws before the cache is changed, so a
            // bad entry leaves the old cache intact.
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jsonTemp = jsonList.getJSONObject(i);

                int id = jsonTemp.getInt("id");
                String cname = jsonTemp.getString("cname");
                int country_id = jsonTemp.getInt("country_id");
                list.add(new Country(id, cname, country_id));
            }

            // 缓存国家地区信息
            if (list != null && list.size() > 0) {
                // The shared static cache is replaced only when at least one country was parsed;
                // an empty list keeps the previous contents.
                CountryCache.countryList.clear();
                CountryCache.countryList.addAll(list);
            }
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * Same steps as applyLoginResponse: fields are written first and code 500001 marks the account
     * as not activated.
     */
    public void applyTokenResponse(String response, Context context) throws ValreLiaExceptionCode {
        try {
            JSONObject jsonObject = parseJson(response);
            userId = jsonObject.optString("uid");
            accessKey = jsonObject.optString("access_key");
            expires = computeExpires(jsonObject, context);
            int code = jsonObject.optInt("code", -1);
            if (code != 0 && code != 500001) {
                String message = jsonObject.optString("message", "invalid response");
                throw new ValreLiaExceptionCode(code, message, jsonObject);
            }

            activated = code != 500001;
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * No general code check is done here; a reply counts as valid as long as it carries a
     * non-empty rsa_key.
     */
    public void applyRsaKey(String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject json = parseJson(resp);
            String rsaKey = json.optString("rsa_key");

            if (TextUtils.isEmpty(rsaKey)) {
                // With no rsa_key and no code, the error defaults to E_CODE_PWD_TIMEOUT instead of
                // -1.
                int code = json.optInt("code", ValreLiaExceptionCode.E_CODE_PWD_TIMEOUT);
                String msg = json.optString("message", "invalid response");
                throw new ValreLiaExceptionCode(code, msg, json);
            }

            RSAModel rsaModel = new RSAModel();
            // Strips the PEM header and footer lines and the outer whitespace, keeping only the
            // encoded key body.
            rsaModel.publicKey = rsaKey.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "").trim();
            rsaModel.hash = json.optString("hash");
            rsaModel.timestamp = json.optInt("timestamp");

            rsa = rsaModel;

        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }

    }

    /**
     * A missing access_key becomes "", which overwrites the current key.
     */
    public void applyAccessKey(String resp, Context context) throws ValreLiaExceptionCode {
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);

            accessKey = json.optString("access_key", "");
            expires = computeExpires(json,context);
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }


    public void applyRsaResponse(String response) throws ValreLiaExceptionCode {
        try {
            JSONObject jsonObject = parseJson(response);
            // The code check runs first, so a reply that reaches the rsa_key test has code 0, and
            // that is the code thrown if the key is empty.
            checkResponseObject(jsonObject);
            String rsaKey = jsonObject.optString("rsa_key");
            if (TextUtils.isEmpty(rsaKey)) {
                int code = jsonObject.optInt("code", -1);
                String message = jsonObject.optString("message", "invalid response");
                throw new ValreLiaExceptionCode(code, message, jsonObject);
            }

            RSAModel rsaModel = new RSAModel();
            rsaModel.publicKey = rsaKey.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "").trim();
            rsaModel.hash = jsonObject.optString("hash");
            rsaModel.timestamp = jsonObject.optInt("timestamp");
            rsa = rsaModel;
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * Unlike the login and token paths, this checks the code before writing any field, so a
     * failing reply leaves the object unchanged.
     */
    public void applyActivationResponse(String response, Context context) throws ValreLiaExceptionCode {
        try {
            JSONObject jsonObject = parseJson(response);
            int code = jsonObject.optInt("code", -1);
            if (code != 0 && code != 500001) {
                String message = jsonObject.optString("message", "invalid response");
                throw new ValreLiaExceptionCode(code, message, jsonObject);
            }
            activated = code != 500001;
            userId = jsonObject.optString("uid");
            accessKey = jsonObject.optString("access_key");
            expires = computeExpires(jsonObject, context);
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void applyUserInfo(String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);
            userId = json.optString("uid");
            // The user id doubles as the name when "uname" is absent.
            userName = json.optString("uname", userId);
            avatar = json.optString("face", Constants.DEFAULT_AVATAR);
            bigAvatar = json.optString("s_face", Constants.DEFAULT_AVATAR);
            // The third-party key is taken from "refresh_token", and "" replaces any current value
            // when it is missing.
            thirdAccessKey = json.optString("refresh_token", "");
            accessKey = json.optString("access_key");
            // The account counts as activated unless "is_bind" is present and not 1.
            activated = (json.optInt("is_bind", 1) == 1);
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }


    /**
     * Sets activated to true only after a successful code check; a failing reply leaves it as it
     * was.
     */
    public void markActivated(String resp) throws ValreLiaExceptionCode{
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);
            this.activated = true;
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    public MyCardOrder parseMyCardOrder(String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject jsonResp = parseJson(resp);
            checkResponseObject(jsonResp);

            // Absent fields give "" in the order, not null.
            String orderSerial = jsonResp.optString("order_no");
            String authCode = jsonResp.optString("auth_code");

            MyCardOrder model = new MyCardOrder();
            model.setOrder_no(orderSerial);
            model.setAuth_code(authCode);

            return model;
        } catch (JSONException e1) {
            throw new ValreLiaExceptionCode(e1);
        }
    }

    public int parseStatus(String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject json = parseJson(resp);
            checkResponseObject(json);
            // Returns 0 when "status" is absent.
            return json.optInt("status");
        } catch (JSONException e) {
            // Parse errors map to -10001 here, and the JSONException cause is dropped.
            throw new ValreLiaExceptionCode(-10001);
        }
    }

    /**
     * Fixed positions: 0 and 1 hold the password-recovery state and URL, 2 and 3 the
     * user-agreement state and URL, each "" when absent.
     */
    public String[] parseAgreementUrls(String resp) throws ValreLiaExceptionCode {
        try {
            JSONObject jsonObject = ValreLiaAuth.parseJson(resp);
            checkResponseObject(jsonObject);
            return new String[]{
                    jsonObject.optString("find_password_state", ""),
                    jsonObject.optString("find_password_url", ""),
                    jsonObject.optString("user_agreement_state", ""),
                    jsonObject.optString("user_agreement_url", "")
            };
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * longExpires is left out of this text.
     */
    @Override
	public String toString() {
		return "ValreLiaAuth [mMid=" + userId + ", mAccessKey=" + accessKey
				+ ", mExpires=" + expires + ", mUName=" + userName + ", mAvatar="
				+ avatar + ", mBig_Avatar=" + bigAvatar
				+ ", third_accessKey=" + thirdAccessKey + ", mActivate="
				+ activated + ", mRsa=" + rsa
				+ ", mCoupon=" + coupon + ", mNotice=" + notice + "]";
	}

	/**
	 * The write order must stay in step with the Parcel constructor; rsa, coupon and notice may be
	 * null, which writeParcelable allows.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(accessKey);
		dest.writeString(expires);
		dest.writeString(longExpires);
		dest.writeString(userName);
		dest.writeString(avatar);
		dest.writeString(bigAvatar);
		dest.writeString(thirdAccessKey);
		dest.writeByte((byte) (activated ? 1 : 0));
		dest.writeParcelable(rsa, flags);
		dest.writeParcelable(coupon, flags);
		dest.writeParcelable(notice, flags);
	}

	/**
	 * Required by the Android Parcelable contract to rebuild instances through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ValreLiaAuth> CREATOR = new Parcelable.Creator<ValreLiaAuth>() {

		@Override
		public ValreLiaAuth createFromParcel(Parcel source) {
			return new ValreLiaAuth(source);
		}

		@Override
		public ValreLiaAuth[] newArray(int size) {
			return new ValreLiaAuth[size];
		}

	};
}
