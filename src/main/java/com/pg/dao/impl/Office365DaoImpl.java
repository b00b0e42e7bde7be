/*
 * Talks to SharePoint and the Microsoft token endpoint over HTTP, always through the private
 * execute helper. That helper adds the headers, returns the body of a 2xx answer and throws on any
 * other status. Each public method that makes an HTTP call catches that failure, logs it, and
 * turns it into false, null or an unchanged record. Answers come in the verbose OData wrapper, so
 * parsing starts at the "d" key. Only getOdbFolderName and updateServiceUserAcctLoginName touch
 * MongoDB.
 */
package com.pg.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * SharePoint REST calls of OneDrive for Business, made at the sharePointUrl of the token, and the
 * token refresh at Microsoft's sign-in.
 */
public class Office365DaoImpl implements Office365Dao {

	private static Logger logger = LoggerFactory.getLogger(Office365DaoImpl.class);

	/**
	 * Posted to without an Authorization header; the refresh token in the form is the credential.
	 */
	private static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/token";

	/**
	 * Sent as Accept on every request, so SharePoint wraps answers in a "d" object and puts
	 * collections under d.results.
	 */
	private static final String JSON_VERBOSE = "application/json;odata=verbose";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The OneDrive folder name stored on the cloud record, if any.
	 */
	@Override
	public String getOdbFolderName(int customerId) {
		// Reads the raw document from the "cloud" collection, so no mapped class is needed. If
		// several records share the cloudId, the first match wins.
		Document cloud = mongoTemplate.findOne(query(where("cloudId").is(customerId)), Document.class, "cloud");
		// Null both when no record matches and when the record has no odbFolderName.
		return cloud == null ? null : cloud.getString("odbFolderName");
	}

	/**
	 * Refreshes the access token with the refresh token; null when the refresh fails.
	 */
	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement) {
		HttpPost post = new HttpPost(TOKEN_URL);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("client_id", tokenElement.getClientId()));
		form.add(new BasicNameValuePair("client_secret", tokenElement.getClientSecret()));
		form.add(new BasicNameValuePair("refresh_token", tokenElement.getRefreshToken()));
		form.add(new BasicNameValuePair("grant_type", "refresh_token"));
		// The resource is the SharePoint site, so the new access token is issued for that site.
		form.add(new BasicNameValuePair("resource", tokenElement.getSharePointUrl()));
		try {
			post.setEntity(new UrlEncodedFormEntity(form));
			JSONObject json = new JSONObject(execute(post, null));
			tokenElement.setAccessToken(json.getString("access_token"));
			// When the answer carries no new refresh token, the old one is kept.
			tokenElement.setRefreshToken(json.optString("refresh_token", tokenElement.getRefreshToken()));
			// The element passed in is updated and returned. On failure it is left as it was and
			// null is returned.
			return tokenElement;
		} catch (Exception e) {
			logger.error("Unable to refresh the OneDrive token of " + tokenElement.getUserName() + " " + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId,
			String pbFolder, String cloudStoragePath) {
		// Creates the folder without a storage path first, then the one with it. && skips the
		// second call when the first fails, and either failure gives false.
		return createFolder(sharePointUrl, accessToken,
				PCHelperConstant.getZallaviaFolderUrl(sharePointUrl, accountId, "", "", pbFolder))
				&& createFolder(sharePointUrl, accessToken,
						PCHelperConstant.getZallaviaFolderUrl(sharePointUrl, accountId, "", cloudStoragePath, pbFolder));
	}

	@Override
	public boolean createZallaViaFolderIfNotExists(String sharePointUrl, String accessToken, String folderUrl,
			String accountId, String userName, String cloudStoragePath, String pbFolder) {
		// Only sharePointUrl, accessToken and folderUrl shape the request.
		return createFolder(sharePointUrl, accessToken, folderUrl);
	}

	/**
	 * True when the service account's login is a member of the group, adding it when it is not.
	 */
	@Override
	public boolean checkUserIsAssignedForGroupId(String sharePointUrl, String accessToken, String groupName,
			String accountId, String userName, String serviceAcctUserName, String serviceUserAcctLoginName,
			String pbFolder) {
		String usersUrl = sharePointUrl + "/_api/web/sitegroups/getbyname('" + groupName + "')/users";
		try {
			// Lists the group's members. A missing "d" or "results" key throws, which gives false.
			JSONArray users = new JSONObject(execute(new HttpGet(usersUrl), accessToken)).getJSONObject("d")
					.getJSONArray("results");
			for (int i = 0; i < users.length(); i++) {
				// Login names are compared ignoring case. A member without LoginName reads as an
				// empty string.
				if (users.getJSONObject(i).optString("LoginName").equalsIgnoreCase(serviceUserAcctLoginName)) {
					return true;
				}
			}
			// Reached only when no member matched, an empty group included. Posting the login to
			// the same users URL adds it.
			HttpPost post = new HttpPost(usersUrl);
			post.setEntity(new StringEntity(new JSONObject().put("LoginName", serviceUserAcctLoginName).toString(),
					ContentType.APPLICATION_JSON));
			execute(post, accessToken);
			return true;
		} catch (Exception e) {
			logger.error("Unable to check the group " + groupName + " " + e.getMessage());
			// False means either the listing or the add failed.
			return false;
		}
	}

	/**
	 * Stores the login name of the account the token belongs to on the token record.
	 */
	@Override
	public PciAuthorizationTokens updateServiceUserAcctLoginName(int customerId, PciAuthorizationTokens tokens,
			String accessToken) {
		try {
			// Asks whom the given access token belongs to, using the token passed in rather than
			// any token stored on the record.
			JSONObject user = new JSONObject(execute(new HttpGet(tokens.getSharePointUrl() + "/_api/web/currentuser"),
					accessToken)).getJSONObject("d");
			tokens.setServiceUserAcctLoginName(user.getString("LoginName"));
			// Saved only after the login name was read, so a failed call leaves the stored record
			// as it was.
			mongoTemplate.save(tokens);
		} catch (Exception e) {
			logger.error("Unable to read the current user " + e.getMessage());
		}
		// The same object comes back whether or not the update worked. customerId is not used.
		return tokens;
	}

	private boolean createFolder(String sharePointUrl, String accessToken, String folderUrl) {
		HttpPost post = new HttpPost(sharePointUrl + "/_api/web/folders");
		// The body is built before the try, so only the request itself is guarded.
		post.setEntity(new StringEntity(new JSONObject().put("ServerRelativeUrl", folderUrl).toString(),
				ContentType.APPLICATION_JSON));
		try {
			execute(post, accessToken);
			return true;
		} catch (Exception e) {
			logger.error("Unable to create folder " + folderUrl + " " + e.getMessage());
			return false;
		}
	}

	/**
	 * The body of a 2xx answer; any other status throws.
	 */
	private static String execute(HttpRequestBase request, String accessToken) throws Exception {
		// Calls without a token, such as the token refresh, go out with no Authorization header.
		if (accessToken != null) {
			request.addHeader("Authorization", "Bearer " + accessToken);
		}
		request.addHeader("Accept", JSON_VERBOSE);
		try {
			HttpResponse response = HttpClientUtil.getSSlConnection().execute(request);
			// The body is read before the status check, so the entity is consumed either way. An
			// answer with no entity gives an empty string.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			// Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 302 /
			// 100 is 3 and 404 / 100 is 4, and both throw.
			if (status / 100 != 2) {
				throw new IllegalStateException(request.getURI() + " answered " + status);
			}
			return body;
		} finally {
			// Runs on success and on throw, so the connection is released even when the status
			// check fails.
			request.releaseConnection();
		}
	}
}
