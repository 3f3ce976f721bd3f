/*
 * Signs in through the Weibo SDK's authorization dialog and stores the token via WeiboTokenKeeper,
 * then runs a caller-supplied Runnable on the UI thread. The object serves as its own auth
 * listener, so login must record the activity and runnable before the callbacks use them. Static
 * helpers call the Weibo REST API with the stored token to fetch the user's profile or post a
 * status.
 */
package com.teltezo.jradio.model.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KRunnable;
import com.teltezo.jradio.entry.RspUserProfile;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.util.Utility;

import java.net.URLEncoder;

import org.json.JSONObject;

public class JRadioSnsWeibo implements WeiboAuthListener{

	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String APP_REDIRECT_URL = "http://weibo-callback.example/sn/weibo/callback.php";
	
	private Activity mActivity;
	private Runnable mRunnable;
	
	/**
	 * Returns null on any exception or when the response is 50 characters or fewer; gender "m"
	 * maps to 1, "f" to 2 and anything else to 0.
	 */
	public static RspUserProfile getUserinfo(Context ctx){
		String uid = WeiboTokenKeeper.readUID(ctx);
		String token = WeiboTokenKeeper.readAccessToken(ctx).getToken();

		StringBuilder sb = new StringBuilder();
		sb.append("https://api.weibo.com/2/users/show.json?");
		sb.append("uid=").append(uid);
		sb.append("&").append("access_token=").append(token);
		try{
			String jsonstr = KHttpReq.pureGet(sb.toString());
			if(jsonstr.length() > 50){
				JSONObject rspjs = new JSONObject(jsonstr);
				RspUserProfile result = new RspUserProfile();
				result.account = rspjs.getString("idstr");
				result.nickname = rspjs.getString("screen_name");
				String sex = rspjs.getString("gender");
				result.sex = sex.equals("m") ? 1 : (sex.equals("f") ? 2 : 0);
				result.avatar = rspjs.getString("avatar_large");
				return result;
			}
		}
		catch(Exception ex){
			ULogger.e(ex);
		}
		return null;
	}
	
	public static String update(Context ctx,String text){
		String desc = null;
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("access_token=");
			sb.append(WeiboTokenKeeper.readAccessToken(ctx).getToken());
			sb.append("&status=").append(URLEncoder.encode(text,"UTF_8"));
			String rsp = KHttpReq.purePost("https://api.weibo.com/2/statuses/update.json", sb.toString());
			// Any non-empty response counts as success; the response body is not parsed.
			desc = rsp.length() > 0 ? "发布微博完成！" : "发布微博失败！";
		} 
		catch(Exception ex){
			// The returned text is for display, so a failure is reported through the message and
			// is never thrown.
			desc = "发布微博失败："+ex.getLocalizedMessage();
		}		
		return desc;
	}	
	
	/**发起登录或验证*/
	public void login(Activity act, Runnable r){
		mActivity = act;
		mRunnable = r;

		Weibo weibo = Weibo.getInstance(APP_KEY, APP_REDIRECT_URL);
		// The Wi-Fi flag is set on the SDK before authorization begins.
		Weibo.isWifi = Utility.isWifi(act);
		weibo.authorize(act, this);
	}

	/**
	 * With a valid session, r runs at once on the caller's thread; otherwise it runs later on the
	 * UI thread, after login completes.
	 */
	public void checkAndLogin(Activity act, Runnable r){
		if (!WeiboTokenKeeper.isSessionValid(act)){
			login(act, r);
		}
		else{
			r.run();
		}
	}
	
	/**
	 * The toast is posted to the activity's UI thread, so showMsg can be called from any thread.
	 */
	protected void showMsg(String msg){
		mActivity.runOnUiThread(new KRunnable<String>(msg){
			@Override
			public void run() {
				Toast.makeText(mActivity, mUserObj, Toast.LENGTH_LONG).show();
			}
		});		
	}
	
	@Override
	public void onCancel() {
		showMsg("已取消微博登录");
	}

	@Override
	public void onComplete(Bundle v) {
		String token = v.getString("access_token");
		String expire = v.getString("expires_in");

		// The token and uid are saved, and mRunnable is run, only when the new token is valid.
		Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expire);
		if (accessToken.isSessionValid()) {
			WeiboTokenKeeper.keepAccessToken(mActivity, v.getString("uid"), accessToken);
			mActivity.runOnUiThread(mRunnable);
		}
		else {
			showMsg("微博认证失败：令牌无效");
		}
	}

	@Override
	public void onError(WeiboDialogError err) {
		showMsg("微博认证失败："+err.getLocalizedMessage());
	}

	@Override
	public void onWeiboException(WeiboException ex) {
		showMsg("微博认证失败："+ex.getLocalizedMessage());
	}
}
