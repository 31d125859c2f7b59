/*
 * Provides Google Sign-In as a login backend for LoginProtocol. onCreate registers it and reads
 * the client id from config, and onActivityCreated keeps the activity that hosts the sign-in
 * screen. A LoginRequest saves the message id of the current dispatch and launches the sign-in
 * intent. The result comes back through onActivityResult, which turns the account or the error
 * into a LoginRequestResult sent under the saved id, then clears the id. Logout only signs out the
 * client and logs completion; it sends no result.
 */
package com.gallaria.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.LoginProtocol;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public class CISGoogleSignIn implements ICIScustomSDK1, LoginProtocol.ILoginProtocol {
	
	public static String PROTOCOL = "com.gallaria.google";
	
	/**
	 * Request code given to startActivityForResult and checked in onActivityResult to pick out the
	 * sign-in result.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final String Tag = "CISGoogle";
	
	private static String clientID;
	private GoogleSignInClient m_client;
	
	/**
	 * Message id of the login request awaiting a result; null when none is pending, and then
	 * activity results are ignored.
	 */
	private Long m_signReqId;
	private Activity m_mainActivity;

	@Override
	public void onCreateInAllProcesses(Application application, boolean isMainProcess) {

	}

	@Override
	/**get clientid here*/
	public void onCreate(Application app) {
		LoginProtocol.RegisterProtocol(PROTOCOL, this);
		
		clientID = CISApplication.GetConfigData("com.gallaria.google.CISGoogleSignIn", "Client_ID");
		CISApplication.LogD(Tag, "clientid: " + clientID);
	}
	
	private GoogleSignInClient getClient(){
		// Built once and cached, so the client keeps the activity and client id current at the
		// first call; onActivityCreated must already have set m_mainActivity.
		if (m_client == null){
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestIdToken(clientID)
                .requestEmail()
                .build();
			m_client = GoogleSignIn.getClient(m_mainActivity, gso);
		}
		return m_client;
	}

	@Override
	public void onActivityCreated(Activity activity) {
		m_mainActivity = activity;
	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (m_signReqId == null) return;
		
		// Other request codes are left alone, and the pending id stays for a later sign-in result.
		if (requestCode == RC_SIGN_IN) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
		    try {
		    	GoogleSignInAccount acc = task.getResult(ApiException.class);
		    	if (acc == null){
		    		// -2 is not 12501, so a null account is reported as SDK_AUTH_FAILED.
		    		sendSignInFailed(-2, "account data is null");
		    	} else {
		    		sendSignInSuccess(acc);
		    	}
		    } catch (ApiException e) {
				CISApplication.LogE(Tag, e);
				sendSignInFailed(e.getStatusCode(), e.getMessage());
		    }
		}
		
	}
	
	private void sendSignInSuccess(GoogleSignInAccount acc){
		String id = acc.getId();
    	String tok = acc.getIdToken();
    	String mail = acc.getEmail();
    	
    	CISApplication.LogD(Tag, "signin account id: " + id);
    	CISApplication.LogD(Tag, "signin account mail: " + mail);
    	
    	LoginProtocol.CISLoginUserData result = new LoginProtocol.CISLoginUserData();
		result.userid = id;
		result.email = mail;
		result.token = tok;
		result.ptype = "google";
		
		// Tags the next sent message with the request's id so the reply matches that LoginRequest;
		// clearing the id afterwards stops a later result from reusing it.
		CISApiDispatcher.SetNextSendMsgId(m_signReqId);
		LoginProtocol.Send_LoginRequestResult(
				APIResult.Success(result));
		m_signReqId = null;
	}
	
	private void sendSignInFailed(int err, String e){
		CISApplication.LogD(Tag, "signin failed: " + e);
		CISApiDispatcher.SetNextSendMsgId(m_signReqId);

		// 12501: the user cancelled the sign-in flow
		if (err == 12501)
		{
			// Both branches pass the raw error code as the last argument, next to the mapped
			// LoginProtocol code.
			LoginProtocol.Send_LoginRequestResult(
					APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue(), e, err));
		}
		else
		{
			LoginProtocol.Send_LoginRequestResult(
					APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(), e, err));
		}
		m_signReqId = null;		
	}

	@Override
	public void Receive_SDKInit(HashMap map, Defines.ProtocolCategory cat) {
		// SDKInit for any other category sends nothing.
		if (cat == Defines.ProtocolCategory.Login)
		{
			CISApplication.LogD(Tag, "SDKInit");
			LoginProtocol.Send_SDKInitResult(LoginProtocol.LoginSDKEnum.GoogleLoginSDKInfo.toString(), true, null);
		}
	}
	
	@Override
	public void Receive_LoginRequest(HashMap map) {
		// A second request before the result replaces the saved id, so the earlier request gets no
		// reply from here.
		m_signReqId = CISApiDispatcher.MsgCtx().MessageId;
		CISApplication.LogD(Tag, "start signin intent");
		
		CISApplication.LogD(Tag, "Signin : ");
		m_mainActivity.startActivityForResult(
			getClient().getSignInIntent(), RC_SIGN_IN);	
	}

	@Override
	public void Receive_Logout() {
		getClient().signOut()
		        .addOnCompleteListener(m_mainActivity, new OnCompleteListener<Void>() {
		            @Override
		            public void onComplete(Task<Void> task) {
		                CISApplication.LogD(Tag, "signout complete");
		            }
		         });
	}

	@Override
	public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory cat) {
		// Other categories return null.
		if (cat == Defines.ProtocolCategory.Login)
		{
			CISApplication.LogD(Tag, "getSDKId");
			return LoginProtocol.Ret_GetSDKIdRet(LoginProtocol.LoginSDKEnum.GoogleLoginSDKInfo.toString());
		}
		
		return null;
	}

}
