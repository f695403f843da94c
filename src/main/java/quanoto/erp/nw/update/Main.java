/*
 * Entry point: reads the manifest URL from app.properties, builds a Process for the compiled-in
 * platform and runs it, logging any exception instead of rethrowing.
 */
package quanoto.erp.nw.update;

import quanoto.erp.nw.update.common.Constants;
import quanoto.erp.nw.update.common.Util;

import org.apache.log4j.Logger;

public class Main {

	public static void main(String[] args) {

		Logger logger = Logger.getLogger(Main.class);
		try {
			String manifestUrl = Util.readProperties(Constants.PROP_KEY_MANIFEST_URL);

			Process process = new Process(Constants.getPlatformType(),
					manifestUrl);

			process.process();
		} catch (Exception e) {
			System.out.println(e);
			logger.error("error occured", e);
		}
	}

}
