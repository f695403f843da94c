/*
 * Holds the version manifest that the updater parses: the version string, the manifest URL, a
 * new-version flag and the per-platform packages, each carrying one download URL. packages has no
 * setter, so it is filled only by field-level deserialization.
 */
package quanoto.erp.nw.update.common;

/**
 * 前端版本清单（manifest），由Gson读取
 */
public class CheckVersionBO {

	private String version;
	private String manifestUrl;
	/**
	 * Boxed, so it stays null when the JSON leaves the field out, as the manifest in JobsTest
	 * does.
	 */
	private Boolean hasNewVersion;
	private Packages packages;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setManifestUrl(String manifestUrl) {
		this.manifestUrl = manifestUrl;
	}

	public Boolean getHasNewVersion() {
		return hasNewVersion;
	}

	public void setHasNewVersion(Boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}

	public Packages getPackages() {
		return packages;
	}

	public static class Packages {
		private Package win;
		private Package mac;

		public Package getWin() {
			return win;
		}

		public Package getMac() {
			return mac;
		}
	}

	public static class Package {
		private String url;

		public String getUrl() {
			return url;
		}
	}
}
