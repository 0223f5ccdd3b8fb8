// Stand-in for VK's sign-in page (oauth.vk.com/authorize; the embedded browser reaches it as
// localhost/vk/authorize, the setting VK_AUTHORIZE_URL): signs in the user of data/vk.json named by
// ?uid= (the first one without it) and redirects to redirect_uri with
// #access_token=...&expires_in=...&user_id=..., a session the VK API stand-in accepts. Also VK's
// home page (vk.com) with its sign-out link (login.vk.com/?act=logout): that ends the sessions and
// brings the browser back to vk.com.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;

final class VkLogin implements HttpHandler {
	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = Http.params(ex);
		String path = ex.getRequestURI().getPath(), redirect = p.get("redirect_uri");
		if ("logout".equals(p.get("act"))) {
			VkApi.SESSIONS.clear();
			ex.getResponseHeaders().set("Location", "http://vk.com/");
			ex.sendResponseHeaders(302, -1);
			return;
		}
		if (path.equals("/") && "vk.com".equals(ex.getRequestHeaders().getFirst("Host"))) {
			Http.send(ex, 200, "text/html", "<html><body><a id=\"logout_link\" href=\"http://login.vk.com/?act=logout\">Log out</a></body></html>");
			return;
		}
		if (!path.equals("/authorize") && !path.equals("/vk/authorize")) {
			Http.send(ex, 404, "text/plain", "not found");
			return;
		}
		if (redirect == null || !"token".equals(p.get("response_type"))) {
			Http.send(ex, 400, "text/plain", "redirect_uri and response_type=token are needed");
			return;
		}
		Map<String, Object> user = p.containsKey("uid") ? VkApi.user(Long.parseLong(p.get("uid"))) : VkApi.users().get(0);
		if (!redirect.matches("(?i)https?://.*")) redirect = "http://" + redirect;
		if (user == null) {
			ex.getResponseHeaders().set("Location", redirect + "#error=access_denied");
		} else {
			long uid = ((Number) user.get("uid")).longValue();
			ex.getResponseHeaders().set("Location",
					redirect + "#access_token=" + VkApi.newSession(uid) + "&expires_in=" + VkApi.TOKEN_LIFE_SECONDS + "&user_id=" + uid);
		}
		ex.sendResponseHeaders(302, -1);
	}
}
