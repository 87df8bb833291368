/*
 * What only a device knows, given to the run through Robolectric's shadows: the certificate that
 * signed the installed app and a package archive. Robolectric parses an archive's own facts
 * (package, versions) but cannot verify its signatures, so this shadow adds the given signer to
 * what the parse found; with no signer given, the archive stays unsigned.
 */
package app.lordanor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DeviceSigner extends ShadowApplicationPackageManager {
    private static Signature signer;

    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info != null && signer != null) info.signingInfo = signing(signer);
        return info;
    }

    private static SigningInfo signing(Signature signature) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{signature});
        return info;
    }

    /** Gives the installed app and every archive the same signer. */
    public static void sign(Context context, byte[] certificate) {
        signer = new Signature(certificate);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing(signer);
    }
}
