package ru.normevel.core.html;

/** HTML to one line of plain text: tags dropped, references decoded, blanks collapsed. */
public class Html2Text {
	public static String fixLine(String html) {
		if (html == null) {
			return null;
		}
		String text = HtmlUtils.htmlUnescape(html.replaceAll("<[^>]*>", " "));
		return text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}
}
