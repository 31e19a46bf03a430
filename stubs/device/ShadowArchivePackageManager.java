/*
 * STAND-IN for the part of a phone's package manager that Robolectric lacks: an archive's
 * signatures. Robolectric fails to parse an archive when asked for them (GET_SIGNATURES); a phone
 * reads them from the archive's JAR signature. Here the archive is parsed as Robolectric does
 * without them, and java.util.jar reads the signer certificates: an archive that is unsigned, or
 * whose entries are not all signed alike, fails to parse, as on a phone. Registered in
 * robolectric.properties.
 */
package device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {

	@Override
	@Implementation
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
		if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
			info.signatures = signatures(new File(path));
			if (info.signatures == null) {
				return null;
			}
		}
		return info;
	}

	/** The archive's signer certificates, or null unless every entry is signed by the same ones. */
	static Signature[] signatures(File archive) {
		try (JarFile jar = new JarFile(archive, true)) {
			Certificate[] signers = null;
			for (JarEntry entry : Collections.list(jar.entries())) {
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				// An entry's certificates are known once it is read; a changed entry throws.
				try (InputStream in = jar.getInputStream(entry)) {
					in.transferTo(OutputStream.nullOutputStream());
				}
				Certificate[] certificates = entry.getCertificates();
				if (certificates == null || (signers != null && !Arrays.equals(certificates, signers))) {
					return null;
				}
				signers = certificates;
			}
			if (signers == null) {
				return null;
			}
			Signature[] signatures = new Signature[signers.length];
			for (int i = 0; i < signers.length; i++) {
				signatures[i] = new Signature(signers[i].getEncoded());
			}
			return signatures;
		} catch (IOException | SecurityException | CertificateEncodingException e) {
			return null;
		}
	}
}
