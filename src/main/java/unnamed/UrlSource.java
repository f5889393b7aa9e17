/*
 * Holds a request URL together with a base URL built once at class load; every instance's self
 * field is that shared base URL.
 */
package unnamed;

public final class UrlSource {

	public static final String baseUrl;

	public final String self;

	public final String url;

	static {
		// One of two decoded parts is appended, chosen by comparing two other decoded strings.
		final StringBuilder builder = new StringBuilder(StringDecoder.decode(new byte[] {}, ""))
			.append(
				StringDecoder.decode(new byte[] {}, "")
					.equals(
						StringDecoder.decode(new byte[] {}, "")
					)
						? StringDecoder.decode(new byte[] {}, "")
						: StringDecoder.decode(new byte[] {}, "")
					);

		baseUrl = StringDecoder.decode(new byte[] {}, "",
		 builder
		);
	}

	public UrlSource(String url) {
		this.url = url;
		this.self = baseUrl;
	}
}
