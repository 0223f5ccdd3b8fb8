/*
 * Connects user-account messages from the embedded browser page to a remote sync server, and keeps
 * the stored credentials and the active sync manager in step. handleMessage dispatches each
 * operation id to a private method. That method builds a URL-encoded query under
 * Variable.SYNC_SERVER_HOST, downloads the JSON reply, reads its data or error field and pushes
 * the outcome back through BrowserFunctionInvoker. This class reads and writes the user name and
 * encrypted password in COConfigurationManager only through two methods that hold userInfoLock.
 * After login, logout or a detected registration confirmation, startSyncManager replaces the
 * current sync manager with either the account-based SyncManager, configured by this object, or
 * the file-based one built in the constructor.
 */
package com.galderia.azureus.ui.swt.browser.listener.user;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.AzureusCoreLifecycleAdapter;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.security.CipherHelper;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.sync.manager.ISyncManager;
import ru.quasatec.sync.manager.ISyncManagerConfig;
import ru.quasatec.sync.manager.ISyncManagerListener;
import ru.quasatec.sync.manager.SyncManager;
import ru.quasatec.sync.manager.SyncManagerFileBased;
import ru.quasatec.sync.manager.SyncManagerProvider;
import ru.quasatec.sync.manager.SyncVariableRegister;
import ru.quasatec.sync.manager.SyncableVariable;
import ru.quasatec.sync.manager.VarSyncMethodType;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.Variable;

/**
 * Besides handling browser messages, this object acts as the ISyncManagerConfig for the
 * account-based SyncManager. It supplies the user name, per-user directory, host and GUID derived
 * from the stored credentials.
 */
public class UserListener
	extends AbstractBrowserMessageListener
	implements ZonaBrowser.IJavaScriptInitializeListener, ISyncManagerConfig
{
	private static final Logger LOGGER = LoggerFactory.getLogger(UserListener.class);

	/**
	 * Configuration keys for the stored user name and the CipherHelper-encrypted password.
	 */
	private static final String ZONA_USER_PASSWORD="ZONA_USER_PASSWORD", ZONA_USER_NAME="ZONA_USER_NAME";
	private static final String USERNAME_TAKEN = "usernameTaken";
	private static final String EMPTY_JSON = "{}";
	/**
	 * Passed unchanged to Utils.runWithAttemptInThread for page initialisation and user-info
	 * refresh.
	 */
	private static final int ATTEMPT_COUNT = 10, ATTEMPT_DELAY = 5000, ATTEMPT_DELAY_DT=5000;
	/**
	 * Polling settings for startConfirmChecking: up to 60 attempts with a delay argument of 10000
	 * and a zero third argument.
	 */
	private static final int CHECK_CONFIRM_ATTEMPT_COUNT = 60, CHECK_CONFIRM_DELAY = 10000;
	/**
	 * Field names in server replies: data carries the payload, error carries an error code, and
	 * ava carries an avatar file name.
	 */
	private static final String DATA="data", ERROR="error", AVA="ava";


	public final static String LISTENER_ID = "user";

	/**
	 * Operation ids compared against BrowserMessage.getOperationId in handleMessage.
	 */
	private static final String OPERATION_UPDATE_INFO = "updateInfo";
	private static final String OPERATION_LOGIN = "login";
	private static final String OPERATION_LOGOUT = "logout";
	private static final String OPERATION_CHANGE_PASSWORD = "changePassword";
	private static final String OPERATION_REMIND = "remind";
	private static final String OPERATION_REGISTER = "register";
	private static final String OPERATION_RESEND = "resend";
	private static final String OPERATION_SYNC_USE_MERGE = "useMerge";
	private static final String OPERATION_SYNC_USE_REMOTE = "useRemote";

	/**
	 * Guards the read-modify sequences on the two credential configuration keys, because several
	 * background threads read and write them.
	 */
	private final Object userInfoLock = new Object();
	private final SyncManagerFileBased syncManagerFileBased;
	/**
	 * Passed to every runSync started from startSyncManager. The useMerge and useRemote operations
	 * forward the user's choice of sync method into it.
	 */
	private SyncMethodSelector syncMethodSelector = new SyncMethodSelector();

	public UserListener()
	{
		super(LISTENER_ID);

		// Starts the file-based manager with the default config up front, so a sync manager exists
		// even before anyone logs in.
		syncManagerFileBased = new SyncManagerFileBased();
		syncManagerFileBased.start(DefaultSyncManagerConfig.INSTANCE);
		if(!syncManagerFileBased.isInitialized())
		{
			// Runs one sync right away, with no method selector, if the file-based store is not
			// yet initialized.
			syncManagerFileBased.runSync(true, false, false, null);
		}

		AzureusCore core = AzureusCoreFactory.getSingleton();
		// When the core stops, shuts down whichever manager is current at that moment, which may
		// be the account-based one.
		core.addLifecycleListener(new AzureusCoreLifecycleAdapter() {
			@Override
			public void stopped(AzureusCore core) {
				SyncManagerProvider.getInstance().getCurrentSyncManager().shutdown();
		}});

		SyncVariableRegister.getInstance().setSyncManagerListener(new ISyncManagerListener()
		{

			@Override
			public void onSyncDone(List<String> changedVariablesIds)
			{
				// Collects the distinct change scopes of the changed variables. Ids that the
				// register does not know are skipped.
				Set<SyncableVariable.ChangeScopeType> scopes = new HashSet<SyncableVariable.ChangeScopeType>();
				for(String id : changedVariablesIds)
				{
					SyncableVariable sv = SyncVariableRegister.getInstance().getVariable(id);
					if(sv!=null)
					{
						scopes.add(sv.getChangeScope());
					}
				}
				// Preferences are re-pushed to the page only when some changed variable affects
				// the UI. Sync completion is signalled in every case.
				if(scopes.contains(SyncableVariable.ChangeScopeType.CHANGES_UI))
				{
					BrowserFunctionInvoker.setUserPreferences();
				}
				BrowserFunctionInvoker.setUserSyncDone();
			}

			@Override
			public void onSyncStart(boolean isFirstTime, boolean notifyUserAbout)
			{
				if(notifyUserAbout)
				{
					BrowserFunctionInvoker.setUserSyncStart();
				}

			}
		});

	}

	private static final String CONFIRMED="confirmed",
	NICKNAME="nickname",
	ERROR_BAD_PASSWORD = "badPassword",
	USERNAME="username",
	PASSWORD="password";

	@Override
	public void handleMessage(BrowserMessage message)
	{
		// Unknown operation ids fall through every branch and do nothing.
		String operation = message.getOperationId();
		Map<?, ?> json = message.getDecodedMap();
		try
		{
			if(OPERATION_UPDATE_INFO.equals(operation))
			{
				updateInfo(json);
			}
			else if(OPERATION_LOGIN.equals(operation))
			{
				String username = Utils.getString(json, USERNAME);
				String password = Utils.getString(json, PASSWORD);
				// Credentials are saved and the account sync started only when the server returned
				// a data object. Otherwise the error code goes to the page as a normal response.
				if(login(username, password, DEFAULT_ERR_CALLBACK))
				{
					setUserNameAndPassword(username, password);
					startSyncManager(false);
				}
			}
			else if(OPERATION_LOGOUT.equals(operation))
			{
				logout();
			}
			else if(OPERATION_CHANGE_PASSWORD.equals(operation))
			{
				changePassword(json);
			}
			else if(OPERATION_REMIND.equals(operation))
			{
				remind(json);
			}
			else if(OPERATION_REGISTER.equals(operation))
			{
				register(json);
			}
			else if(OPERATION_RESEND.equals(operation))
			{
				resend(json);
			}
			else if(OPERATION_SYNC_USE_MERGE.equals(operation))
			{
				syncMethodSelector.onSelect(VarSyncMethodType.MERGE);
			}
			else if(OPERATION_SYNC_USE_REMOTE.equals(operation))
			{
				syncMethodSelector.onSelect(VarSyncMethodType.REPLACE_LOCAL);
			}
		}
		catch (Exception e)
		{
			// Any exception, including the RuntimeExceptions thrown by the reply-parsing helpers,
			// ends up as an error shown on the page.
			BrowserFunctionInvoker.showError(e.getLocalizedMessage());
		}
	}

	/**
	 * Asks the server to resend the registration confirmation for the given user name.
	 */
	private void resend(Map<?, ?> json) throws IOException
	{
		String username = Utils.getString(json, USERNAME);

		String urlParams = String.format("username=%s",
		URLEncoder.encode(username, "UTF-8")
		);

		String controller = Variable.SYNC_SERVER_HOST.getValue();
		String resp = FileDownload.downloadUrl(
		controller+"/user/reSendConfirm?"+urlParams, Utils.UTF_8_CHARSET);
		// A non-empty error code is shown as an error. Otherwise the data field, converted with
		// String.valueOf, is returned to the page.
		String errorCode = getErrorCode(resp);
		if(StringHelper.isNotEmpty(errorCode))
		{
			BrowserFunctionInvoker.showError(errorCode);
		}
		else
		{
			BrowserFunctionInvoker.setUserResponse(String.valueOf(getResponseData(resp)));
		}
	}

	/**
	 * Registers a new account and, on success, stores its credentials and starts polling for
	 * confirmation if needed.
	 */
	private void register(Map<?, ?> json) throws IOException
	{
		String username = Utils.getString(json, USERNAME);
		String password = Utils.getString(json, PASSWORD);

		String urlParams = String.format("username=%s&password=%s",
		URLEncoder.encode(username, "UTF-8"),
		URLEncoder.encode(password, "UTF-8")
		);

		String controller = Variable.SYNC_SERVER_HOST.getValue();
		String resp = FileDownload.downloadUrl(
		controller+"/user/registration?"+urlParams, Utils.UTF_8_CHARSET);
		String errorCode = getErrorCode(resp);
		if(StringHelper.isNotEmpty(errorCode))
		{
			// A taken user name is reported as an ordinary response instead of an error, so the
			// page can handle it as a form result.
			if(USERNAME_TAKEN.equals(errorCode))
			{
				BrowserFunctionInvoker.setUserResponse(errorCode);
			}
			else
			{
				BrowserFunctionInvoker.showError(errorCode);
			}
		}
		else
		{
			// On success the data field is the user-info map. Its avatar name is expanded to a
			// full URL before being sent to the page.
			Map<String, Object> respObj = (Map<String, Object>)getResponseData(resp);
			addDomainToAva(respObj);
			BrowserFunctionInvoker.setUserInfo(JSON.toString(respObj));
			// Credentials are stored at this point, so getUsername returns the new name even
			// before the account is confirmed.
			setUserNameAndPassword(username, password);
			boolean confirmed = Utils.getBool(respObj, CONFIRMED);
			if(!confirmed)
			{
				startConfirmChecking(username);
			}
		}
	}

	/**
	 * Requests a password reminder for the given user name and relays either the error code or the
	 * reply data.
	 */
	private void remind(Map<?, ?> json) throws IOException
	{
		String username = Utils.getString(json, USERNAME);

		String urlParams = String.format("username=%s",
		URLEncoder.encode(username, "UTF-8")
		);

		String controller = Variable.SYNC_SERVER_HOST.getValue();
		String resp = FileDownload.downloadUrl(
		controller+"/user/remindPassword?"+urlParams, Utils.UTF_8_CHARSET);
		String errorCode = getErrorCode(resp);
		if(StringHelper.isNotEmpty(errorCode))
		{
			BrowserFunctionInvoker.showError(errorCode);
		}
		else
		{
			BrowserFunctionInvoker.setUserResponse(String.valueOf(getResponseData(resp)));
		}
	}

	private void changePassword(Map<?, ?> json) throws IOException
	{
	//{"changePassword":{"oldPassword":"11","newPassword":"11"}}
		String oldPassword = Utils.getString(json, "oldPassword");
		String newPassword = Utils.getString(json, "newPassword");

		PairValue<String,String> user = getUserNameAndPassword();
		String urlParams = String.format("username=%s&oldPassword=%s&newPassword=%s",
		URLEncoder.encode(user.getFirstValue(), "UTF-8"),
		URLEncoder.encode(oldPassword, "UTF-8"),
		URLEncoder.encode(newPassword, "UTF-8")
		);

		String controller = Variable.SYNC_SERVER_HOST.getValue();
		String resp = FileDownload.downloadUrl(
		controller+"/user/setPassword?"+urlParams, Utils.UTF_8_CHARSET);

		// Success is judged by the presence of a data field. The stored password is then replaced,
		// so a later setUserInfo re-login uses the new one.
		Object data = getResponseData(resp);
		if(data!=null)
		{
			setUserNameAndPassword(user.getFirstValue(), newPassword);
			BrowserFunctionInvoker.setUserResponse(String.valueOf(data));
		}
		else
		{
			// When data is absent, the error code is passed to the page as a response, not shown
			// as an error.
			BrowserFunctionInvoker.setUserResponse(getErrorCode(resp));
		}
	}

	/**
	 * Keeps the user name but clears the password. getUsername then returns null, so
	 * startSyncManager switches back to the file-based manager.
	 */
	private void logout()
	{
		PairValue<String,String> user = getUserNameAndPassword();
		String username = user.getFirstValue();
		setUserNameAndPassword(username, null);
		String jsonStr = JSON.toString(Collections.singletonMap(USERNAME, user.getFirstValue()));
		BrowserFunctionInvoker.setUserInfo(jsonStr);
		startSyncManager(false);
	}

	/**
	 * Rewrites the avatar name in place into a full URL. For example, host "H" and ava "a.png"
	 * become "H/ava/a.png". Maps without ava are left unchanged.
	 */
	private void addDomainToAva(Map<String, Object> respObj)
	{
		Object value = respObj.get(AVA);
		if(value!=null)
		{
			String newValue = Variable.SYNC_SERVER_HOST.getValue()+"/"+AVA+"/"+value;
			respObj.put(AVA, newValue);
		}
	}

	/**
	 * Verifies the credentials with the server. It returns true when the reply has a data object,
	 * after pushing that object to the page as user info. It returns false after handing the
	 * reply's error code, which may be null, to errorCallback. An unconfirmed account also starts
	 * confirmation polling.
	 */
	private boolean login(String username, String password, ICallback<String> errorCallback) throws IOException
	{
		String urlParams = String.format("username=%s&password=%s",
		URLEncoder.encode(username, "UTF-8"),
		URLEncoder.encode(password, "UTF-8")
		);

		String controller = Variable.SYNC_SERVER_HOST.getValue();
		String resp = FileDownload.downloadUrl(
		controller+"/user/checkPassword?"+urlParams, Utils.UTF_8_CHARSET);

		Map<String, Object> respObj = (Map<String, Object>)getResponseData(resp);
		if(respObj!=null)
		{
			addDomainToAva(respObj);
			BrowserFunctionInvoker.setUserInfo(JSON.toString(respObj));
			boolean confirmed = Utils.getBool(respObj, CONFIRMED);
			if(!confirmed)
			{
				startConfirmChecking(username);
			}
			return true;
		}
		else
		{
			errorCallback.onCallback(getErrorCode(resp));
			return false;
		}
	}

	/**
	 * Sends up to two updates, nickname and avatar, for the stored user, and refreshes the page's
	 * user info if at least one reply's data is "SUCCESS".
	 */
	private void updateInfo(Map<?, ?> json) throws UnsupportedEncodingException,
	IOException
	{
		PairValue<String,String> user = getUserNameAndPassword();
		String nickname = Utils.getString(json,NICKNAME,null);
		boolean ok = false;
		if(StringHelper.isNotEmpty(nickname))
		{
			String url = Variable.SYNC_SERVER_HOST.getValue()+String.format("/user/setNickName?username=%s&nickname=%s",
			URLEncoder.encode(user.getFirstValue(), "UTF-8"),
			URLEncoder.encode(nickname, "UTF-8"));
			String resp = FileDownload.downloadUrl(url, Utils.UTF_8_CHARSET);
			// ok is tested first, so once the nickname call has succeeded, the avatar reply is
			// still downloaded but no longer parsed.
			ok = ok || isResponseSuccess(resp);
		}
		String ava = Utils.getString(json, AVA,null);
		if(StringHelper.isNotEmpty(ava))
		{
			String url = Variable.SYNC_SERVER_HOST.getValue()+
			String.format("/user/ava/setFromDefault?username=%s&filename=%s",
			URLEncoder.encode(user.getFirstValue(), "UTF-8"),
			URLEncoder.encode(ava, "UTF-8"));
			String resp = FileDownload.downloadUrl(url, Utils.UTF_8_CHARSET);
			ok = ok || isResponseSuccess(resp);
		}
		if(ok)
		{
			setUserInfo();
		}
	}

	/**
	 * On page initialisation, loads the default avatar list and the user info in a background
	 * thread. setUserInfo itself schedules one more background task.
	 */
	@Override
	public void onJavaScriptInitialized()
	{
		Utils.runWithAttemptInThread(new Utils.AttemptRunnableAdapter()
		{
			@Override
			public boolean run()
			{
				setAvatarList();
				setUserInfo();
				return true;
			}
		}, ATTEMPT_COUNT, ATTEMPT_DELAY, ATTEMPT_DELAY_DT);
	}

	/**
	 * Pushes user info to the page from the stored credentials. With no stored name it sends {}.
	 * With a name but an empty password it sends only the name. Otherwise it logs in again with
	 * the stored password.
	 */
	private void setUserInfo()
	{
		Utils.runWithAttemptInThread(new Utils.AttemptRunnableAdapter()
		{
			@Override
			public boolean run()
			{
				try
				{
					final PairValue<String,String> user = getUserNameAndPassword();
					if(user == null)
					{
						BrowserFunctionInvoker.setUserInfo(EMPTY_JSON);
					}
					else
					{
						if(StringHelper.isEmpty(user.getSecondValue()))
						{
							String jsonStr = JSON.toString(Collections.singletonMap(USERNAME, user.getFirstValue()));
							BrowserFunctionInvoker.setUserInfo(jsonStr);
						}
						else
						{
							ICallback<String> errorCallback = new ICallback<String>()
							{
								@Override
								public void onCallback(String param)
								{
									// A badPassword reply clears the stored password, so the user
									// appears logged out with the name kept. Any other error code
									// is relayed as a response.
									if(ERROR_BAD_PASSWORD.equals(param))
									{
										setUserNameAndPassword(user.getFirstValue(), null);
										String jsonStr = JSON.toString(Collections.singletonMap(USERNAME, user.getFirstValue()));
										BrowserFunctionInvoker.setUserInfo(jsonStr);
									}
									else
									{
										BrowserFunctionInvoker.setUserResponse(param);
									}
								}
							};
							login(user.getFirstValue(), user.getSecondValue(), errorCallback);
						}
					}
					return true;
				}
				catch (Exception e)
				{
					// Checked exceptions from login are rethrown unchecked, since run() declares
					// none.
					throw new RuntimeException(e);
				}
			}
		}, ATTEMPT_COUNT, ATTEMPT_DELAY, ATTEMPT_DELAY_DT);
	}

	/**
	 * Error handler for explicit logins from the page: it forwards the error code to the page as a
	 * response.
	 */
	private static final ICallback<String> DEFAULT_ERR_CALLBACK = new ICallback<String>() {
		@Override
		public void onCallback(String param)
		{
			BrowserFunctionInvoker.setUserResponse(param);
		}
	};

	/**
	 * Fetches the default avatar list and adds a url prefix under which the page can load each
	 * listed file.
	 */
	private void setAvatarList()
	{
		try {
			String controller = Variable.SYNC_SERVER_HOST.getValue();
			Map<String, Object> respObj = (Map<String, Object>)JSON.parse(FileDownload.downloadUrl(
			controller+"/user/ava/default/list", Utils.UTF_8_CHARSET));
			respObj.put("url",controller+"/ava/default/");
			BrowserFunctionInvoker.setUserAvaList(JSON.toString(respObj));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}


	/**
	 * Returns null when no user name is stored. The password is decrypted only when non-empty. A
	 * decryption failure yields a null password, which getUsername treats as not logged in.
	 */
	public PairValue<String,String> getUserNameAndPassword()
	{
		synchronized (userInfoLock)
		{
			String username = COConfigurationManager.getStringParameter(ZONA_USER_NAME, null);
			if(username==null)
			{
				return null;
			}
			String encryptedPass =COConfigurationManager.getStringParameter(ZONA_USER_PASSWORD, null);
			String password = encryptedPass;
			if(StringHelper.isNotEmpty(encryptedPass))
			{
				try {
					password = CipherHelper.decrypt(encryptedPass);
				} catch (Exception e)
				{
					e.printStackTrace();
					password = null;
				}
			}
			return new PairValue<String, String>(username, password);
		}
	}

	/**
	 * Both keys are written under the same lock, so readers never see a name from one update
	 * paired with a password from another.
	 */
	private void setUserNameAndPassword(String username, String password)
	{
		synchronized (userInfoLock)
		{
			COConfigurationManager.setParameter(ZONA_USER_NAME, username);
			password = CipherHelper.encrypt(password);
			COConfigurationManager.setParameter(ZONA_USER_PASSWORD, password);
		}
	}

	/**
	 * True only when the reply's data field is the string "SUCCESS". Parse failures become
	 * RuntimeExceptions.
	 */
	private boolean isResponseSuccess(String resp)
	{
		try
		{
			return "SUCCESS".equals(getResponseData(resp));
		}
		catch (Exception e)
		{
			throw new RuntimeException("Can't parse response ("+e.getMessage()+")");
		}
	}

	/**
	 * Returns the data field of a JSON object reply, or null when it is absent. A reply that is
	 * not a parsable JSON object raises a RuntimeException carrying the parser's message.
	 */
	private Object getResponseData(String resp)
	{
		try
		{
			return ((Map<?, ?>)JSON.parse(resp)).get(DATA);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Can't parse response ("+e.getMessage()+")");
		}
	}

	/**
	 * Returns the error field as a string, or null when absent. Non-string values are converted
	 * with String.valueOf.
	 */
	private String getErrorCode(String json)
	{
		try
		{
			Object errorVal = ((Map<?, ?>)JSON.parse(json)).get(ERROR);
			return errorVal == null ? null : String.valueOf(errorVal);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Can't parse response ("+e.getMessage()+")");
		}
	}

	/**
	 * Polls the server until the account is confirmed. A run returning false requests another
	 * attempt, and true ends polling. Confirmation pushes the user info as a celebration message
	 * and starts the account sync as initial.
	 */
	private void startConfirmChecking(final String username)
	{
		Utils.runWithAttemptInThread(new Utils.AttemptRunnableAdapter()
		{
			@Override
			public boolean run()
			{
				try
				{
					String urlParams = String.format("username=%s",
					URLEncoder.encode(username, "UTF-8")
					);

					String controller = Variable.SYNC_SERVER_HOST.getValue();
					String resp = FileDownload.downloadUrl(
					controller+"/user/registration/isConfirmed?"+urlParams, Utils.UTF_8_CHARSET);
					Object respObj = getResponseData(resp);
					PairValue<String,String> user = getUserNameAndPassword();
					// Polling stops without effect once a different user name is stored. With no
					// stored user, it continues.
					if(user!=null && !username.equals(user.getFirstValue()))
					{
						// user has changed
						return true;
					}
					// A false Boolean means the account is not yet confirmed. Any other reply data
					// is treated as the confirmed user's info map.
					if(respObj instanceof Boolean)
					{
						if(!((Boolean)respObj))
						{
							return false;
						}
					}
					addDomainToAva((Map<String, Object>)respObj);
					BrowserFunctionInvoker.setUserHurray(JSON.toString(respObj));
					startSyncManager(true);
					return true;
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}, CHECK_CONFIRM_ATTEMPT_COUNT, CHECK_CONFIRM_DELAY,0);
	}

	  /**
	   * Shuts down the current manager and picks the next one. The account-based SyncManager is
	   * chosen when getUsername is non-empty, that is, when a name and a non-empty password are
	   * stored. Otherwise the constructor's file-based manager is chosen. Either way it runs a
	   * sync with the given initial flag and the shared method selector.
	   */
	  public void startSyncManager(boolean initial) {
		    ISyncManager sm = SyncManagerProvider.getInstance().getCurrentSyncManager();
		    if(sm!=null) {
		      sm.shutdown();
		    }
		    if(StringHelper.isNotEmpty(getUsername())) {
		      SyncManager.getInstance().start(this);
		      SyncManagerProvider.getInstance().setCurrentSyncManager(SyncManager.getInstance());
		      SyncManagerProvider.getInstance().getCurrentSyncManager().runSync(initial, true, true, syncMethodSelector);
		    } else {
		      SyncManagerProvider.getInstance().setCurrentSyncManager(syncManagerFileBased);
		      SyncManagerProvider.getInstance().getCurrentSyncManager().runSync(initial, true, true, syncMethodSelector);
		    }
		  }

	/**
	 * Receives the server error code when a login fails.
	 */
	private interface  ICallback<T> {
		public void onCallback(T param);
	}

	@Override
	public String getUsername() {
		PairValue<String,String> user = getUserNameAndPassword();
		return user != null && StringHelper.isNotEmpty(user.getSecondValue()) ? user.getFirstValue() : null;
	}

	@Override
	public File getBaseDir() {
		String username = getUsername();
		if(StringHelper.isEmpty(username)) {
			throw new IllegalStateException("Пользователь не аутентифицирован");
		}
		File profilesDir = FileUtil.getUserFile("profiles");
		File dir  = FileUtil.getUserFile("profiles"+File.separator + username);
		if(!isInsideDir(profilesDir, dir)) {
			throw new IllegalStateException("Недопустимое имя пользователя");
		}
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Compares canonical paths. The trailing separator keeps a sibling such as "profiles2" from
	 * matching "profiles". The length check rejects the base directory itself. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.startsWith(prefix) && path.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getSyncHost() {
		return Variable.SYNC_SERVER_HOST.getValue();
	}

	@Override
	public String getGuid() {
		return PlatformManagerFactory.getPlatformManager().getGUID();
	}

}
