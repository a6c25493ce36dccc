/*
 * Checks that each of the four raw Earth fragment shaders declares exactly the expected set of
 * uniform names and declares the v_TexCoordinate varying once. Each shader's text is loaded
 * through RawResources, and a regex collects the uniform names. The result is compared as a set,
 * so a missing or extra uniform fails the test.
 */
package app.gl;

import static org.junit.Assert.assertEquals;

import com.drabemex.viewer_pro.R;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.RawResources;

@RunWith(RobolectricTestRunner.class)
public class GlobeRendererTest {
    /** The Earth shaders declare the uniforms GlobeRenderer looks up, the tint only in night mode. */
    @Test
    public void shadersDeclareTheUniformsTheRendererSets() throws Exception {
        Set<String> day = new TreeSet<>(Arrays.asList("u_Texture", "u_NightTexture", "u_SunDir", "u_ObserverDir",
                "u_MinCos", "u_Zoom", "u_LongitudeOffset", "u_LatitudeOffset", "u_StationColor", "u_RingColor"));
        Set<String> night = new TreeSet<>(day);
        night.add("u_TintColor");
        // The first two entries are the day shaders and the last two the night ones; the i < 2
        // choice below depends on this order.
        int[] shaders = {R.raw.orbit_fs_highp, R.raw.orbit_fs_mediump, R.raw.orbit_nm_fs_highp, R.raw.orbit_nm_fs_mediump};
        for (int i = 0; i < shaders.length; i++) {
            String code = RawResources.loadText(RuntimeEnvironment.getApplication(), shaders[i]);
            Set<String> uniforms = new TreeSet<>();
            // Only single declarations of the form "uniform type name;" are captured; one with an
            // array size or several names would not be counted.
            Matcher declaration = Pattern.compile("uniform \\w+ (\\w+);").matcher(code);
            while (declaration.find()) uniforms.add(declaration.group(1));
            assertEquals(i < 2 ? day : night, uniforms);
            // Split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
            // number of occurrences even at the end of the text.
            assertEquals(1, code.split("varying vec2 v_TexCoordinate;", -1).length - 1);
        }
    }
}
