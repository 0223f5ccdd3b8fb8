// Stand-in for the sync server (sync.<ZONA_RU>): accounts (/user/registration, isConfirmed,
// reSendConfirm, confirm, checkPassword, remindPassword, setPassword, setNickName,
// ava/default/list, ava/setFromDefault), avatars (/ava/default/<name>.png, drawn here) and each
// account's synced variables (/user/sync/get, /user/sync/set?data=<json>). Answers are
// {"data": ...} or {"error": "code"}. Accounts live in target/sync-server.json; the mails it
// "sends" (confirmation links, reminded passwords) are appended to target/sync-mail.txt.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.noggit.JSONUtil;
import org.noggit.ObjectBuilder;

final class SyncServer implements HttpHandler {
	static final List<String> AVATARS = List.of("cat.png", "dog.png", "owl.png", "fox.png");
	private static final Path STORE = Main.BASE.resolve("target/sync-server.json"), MAIL = Main.BASE.resolve("target/sync-mail.txt");
	private final Map<String, Map<String, Object>> users = load();

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> load() {
		try {
			if (Files.isRegularFile(STORE)) return (Map<String, Map<String, Object>>) ObjectBuilder.fromJSON(Files.readString(STORE));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new LinkedHashMap<>();
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), host = "http://" + ex.getRequestHeaders().getFirst("Host");
		Map<String, String> p = Http.params(ex);
		if (path.startsWith("/ava/default/") && AVATARS.contains(path.substring(13))) {
			Http.send(ex, 200, "image/png", avatar(path.substring(13)));
			return;
		}
		if (path.equals("/user/ava/default/list")) {
			Http.json(ex, Map.of("data", AVATARS));
			return;
		}
		String name = p.getOrDefault("username", "").trim();
		Map<String, Object> u = users.get(name);
		Object data;
		if (path.equals("/user/registration")) {
			if (name.isEmpty() || p.getOrDefault("password", "").isEmpty()) data = err("emptyField");
			else if (u != null) data = err("usernameTaken");
			else {
				u = new LinkedHashMap<>(Map.of("username", name, "nickname", name, "password", p.get("password"), "confirmed", false));
				users.put(name, u);
				sendConfirm(u, host);
				data = info(u);
			}
		} else if (u == null) {
			data = err("unknownUser");
		} else switch (path) {
		case "/user/registration/isConfirmed": data = Boolean.TRUE.equals(u.get("confirmed")) ? info(u) : false; break;
		case "/user/reSendConfirm":
			if (Boolean.TRUE.equals(u.get("confirmed"))) data = err("alreadyConfirmed");
			else { sendConfirm(u, host); data = "SUCCESS"; }
			break;
		case "/user/confirm":
			if (!p.getOrDefault("code", "").equals(u.get("code"))) data = err("badCode");
			else { u.put("confirmed", true); u.remove("code"); data = "SUCCESS"; }
			break;
		case "/user/checkPassword": data = u.get("password").equals(p.get("password")) ? info(u) : err("badPassword"); break;
		case "/user/remindPassword": mail(name, "Your password: " + u.get("password")); data = "SUCCESS"; break;
		case "/user/setPassword":
			if (!u.get("password").equals(p.get("oldPassword"))) data = err("badPassword");
			else if (p.getOrDefault("newPassword", "").isEmpty()) data = err("emptyField");
			else { u.put("password", p.get("newPassword")); data = "SUCCESS"; }
			break;
		case "/user/setNickName": u.put("nickname", p.get("nickname")); data = "SUCCESS"; break;
		case "/user/ava/setFromDefault":
			if (!AVATARS.contains(p.get("filename"))) data = err("unknownAvatar");
			else { u.put("ava", "default/" + p.get("filename")); data = "SUCCESS"; }
			break;
		case "/user/sync/get": data = u.getOrDefault("variables", Map.of()); break;
		case "/user/sync/set": u.put("variables", ObjectBuilder.fromJSON(p.getOrDefault("data", "{}"))); data = "SUCCESS"; break;
		default: Http.send(ex, 404, "text/plain", "not found"); return;
		}
		Files.createDirectories(STORE.getParent());
		Files.writeString(STORE, JSONUtil.toJSON(users, 2));
		Http.json(ex, data instanceof Err ? Map.of("error", ((Err) data).code) : Map.of("data", data));
	}

	private record Err(String code) {
	}

	private static Err err(String code) {
		return new Err(code);
	}

	/** What the program is told of an account (no password, no code). */
	private static Map<String, Object> info(Map<String, Object> u) {
		Map<String, Object> m = new LinkedHashMap<>(u);
		m.remove("password");
		m.remove("code");
		m.remove("variables");
		return m;
	}

	private static void sendConfirm(Map<String, Object> u, String host) throws IOException {
		String code = UUID.randomUUID().toString().substring(0, 8);
		u.put("code", code);
		mail((String) u.get("username"), "Confirm: " + host + "/user/confirm?username=" + u.get("username") + "&code=" + code);
	}

	private static void mail(String to, String text) throws IOException {
		Files.createDirectories(MAIL.getParent());
		Files.writeString(MAIL, "To: " + to + "\n" + text + "\n\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** A 64x64 round avatar in a colour of its name. */
	private static byte[] avatar(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
		g.fillOval(0, 0, 63, 63);
		g.setColor(Color.WHITE);
		g.drawString(name.substring(0, 1).toUpperCase(), 28, 37);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
