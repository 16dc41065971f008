/*
 * Checks the JSON parsing rules of the model classes and a few Utils helpers without starting any
 * screen. Each model test builds a complete object with json, and assertRequired removes one key
 * at a time and expects a JSONException. The test then checks the defaults the constructors fill
 * in for keys left out. Content picks one inner model from content_type and builds uuid_type from
 * the uuid, two colons and a suffix. The last test lays out folders with set modification times
 * and checks which ones Utils.cleanDir leaves.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bridera.popwallpaper.Models.Category;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.PackagePurchase;
import com.bridera.popwallpaper.Models.Player;
import com.bridera.popwallpaper.Models.Simple;
import com.bridera.popwallpaper.Models.SysUser;
import com.bridera.popwallpaper.Models.VFXParticle;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

/** Plain rules the jobs rest on: which keys the models need and what they default, and Utils. */
public class RulesTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so cleanDir
     * works on folders no other test sees.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lets assertRequired take any constructor that reads a JSONObject and may throw
     * JSONException, such as Wallpaper::new or Content::new.
     */
    interface Parser {
        Object parse(JSONObject json) throws JSONException;
    }

    @Test
    public void contentModelsNeedTheirKeysAndDefaultTheOptionalOnes() throws Exception {
        // A wallpaper holding every key it reads. price is a number, and preview_video and params
        // are empty strings, so an empty value still counts as present.
        JSONObject wallpaper = json("uuid", "w1", "title", "T", "uri", "u", "mod_ver", "1", "preview_image", "i",
                "preview_image_video", "v", "preview_video", "", "preview_image_small", "s", "preview_image_list", "l",
                "price", 0, "status", "1", "params", "");
        // No optional keys are named, so dropping any one of these twelve keys must make Wallpaper
        // throw.
        assertRequired(wallpaper, Wallpaper::new);
        Content content = new Content(wallpaper);
        assertEquals("wallpaper", content.type);
        // There is no kind key, so kind defaults to background, and uuid_type is w1 joined to it
        // by two colons.
        assertEquals("w1::background", content.uuid_type);
        assertNull(content.dataPlayer);
        Wallpaper w = content.dataWallpaper;
        // Defaults when mode, kind, doCrop and the flags are absent: mode 3d_cube with mode3D set,
        // crop on, and not a resource, premium or demo.
        assertEquals("3d_cube", w.mode);
        assertTrue(w.mode3D && w.doCrop && !w.isResource && !w.isPremium && !w.isDemo);
        assertEquals("background", w.kind);
        // price must be numeric: the string free fails parsing instead of falling back to a
        // default.
        assertThrows(JSONException.class, () -> new Wallpaper(new JSONObject(wallpaper.toString()).put("price", "free")));
        // Given keys override the defaults. is_premium 2 still reads as not premium, while
        // is_premium_lock 1 sets the lock.
        w = new Wallpaper(new JSONObject(wallpaper.toString()).put("is_premium", 2).put("is_premium_lock", 1)
                .put("is_resource", 1).put("kind", "custom").put("mode", "2d").put("doCrop", false));
        assertTrue(!w.isPremium && w.isPremiumLock && w.isResource && !w.doCrop);
        assertEquals("custom", w.kind);
        assertEquals("2d", w.mode);
        // When is_resource 1 and an explicit isResource false are both present, isResource
        // decides.
        assertFalse(new Wallpaper(new JSONObject(wallpaper.toString()).put("is_resource", 1).put("isResource", false)).isResource);

        JSONObject player = json("uuid", "p1", "title", "P", "preview_image", "i", "preview_image_small", "s",
                "preview_image_list", "l", "preview_image_video", "v", "preview_video", "", "resource", "r",
                "type", "robot", "exclude_anim", "", "content_type", "player", "kind", "player");
        // content_type and kind are named optional, so Player itself needs the other keys,
        // including the empty exclude_anim and preview_video.
        assertRequired(player, Player::new, "content_type", "kind");
        // is_premium is added only after assertRequired, so it stays out of the required set;
        // Content copies the premium flag from the player.
        content = new Content(player.put("is_premium", 1));
        assertEquals("p1::player", content.uuid_type);
        assertTrue(content.isPremium && content.dataPlayer.isPremium && content.dataWallpaper == null);
        // Light settings default to lum_conf 1, light_conf 2 and an empty mat_conf, which join
        // here as 1/2/.
        assertEquals("1/2/", content.dataPlayer.lum_conf + "/" + content.dataPlayer.light_conf + "/" + content.dataPlayer.mat_conf);

        JSONObject effect = json("uuid", "e1", "title", "E", "preview_image", "i", "resource", "r",
                "type", "vfx", "content_type", "effect");
        // An effect needs every key except content_type; without is_premium it defaults to free.
        assertRequired(effect, VFXParticle::new, "content_type");
        content = new Content(effect);
        assertEquals("e1", content.dataEffect.uuid);
        assertFalse(content.dataEffect.isPremium);

        // Content itself needs only uuid; an unknown type fills no data
        assertRequired(json("uuid", "x", "content_type", "other"), Content::new, "content_type");
        content = new Content(json("uuid", "x", "content_type", "other"));
        assertTrue(content.dataWallpaper == null && content.dataPlayer == null && content.dataEffect == null);
    }

    @Test
    public void listModelsNeedTheirKeys() throws Exception {
        assertRequired(json("uuid", "c1", "title", "Nature", "alias", "nature", "tags", "tree", "image", "i"), Category::new);
        JSONObject simple = json("uuid", "s1", "title", "Anime", "image", "i", "params", "seed=1");
        // params is optional for Simple; the removal below shows it defaults to an empty string,
        // not null.
        assertRequired(simple, Simple::new, "params");
        simple.remove("params");
        assertEquals("", new Simple(simple).params);
    }

    @Test
    public void accountAndPurchaseModelsNeedTheirKeys() throws Exception {
        JSONObject user = json("uuid", "u1", "id_token", "tok", "refresh_token", "ref", "email", "e@x",
                "photo_url", "", "display_name", "U", "initBalance", 5, "is_premium", true);
        // Without the optional is_premium, SysUser still needs the other eight keys, photo_url
        // included even though it is empty.
        assertRequired(user, SysUser::new, "is_premium");
        SysUser u = new SysUser(user);
        // authToken is built as Bearer, a space, then id_token.
        assertEquals("Bearer tok", u.authToken);
        // is_premium is read from the JSON, while is_unlock and is_tester, which are not given,
        // stay false.
        assertTrue(u.is_premium && !u.is_unlock && !u.is_tester);
        assertEquals(5, (int) u.initBalance);
        // Every purchase package key is required, and its prices arrive as strings.
        assertRequired(json("box", "1", "label", "Year", "value", "12", "old_price", "9", "price", "5",
                "code", "premium", "sku_type", "subs"), PackagePurchase::new);
    }

    @Test
    public void utilsRatioPeriodAndHash() {
        // ratio divides both sides by their greatest common divisor and puts the larger side
        // first. For example, 1920x1080 and 2400x1080 both divide by 120, giving 16:9 and 20:9,
        // and a portrait 1080x1920 also gives 16:9.
        assertArrayEquals(new int[]{16, 9}, Utils.ratio(1920, 1080));
        assertArrayEquals(new int[]{16, 9}, Utils.ratio(1080, 1920));
        assertArrayEquals(new int[]{20, 9}, Utils.ratio(2400, 1080));
        // getPeriod names the one-unit periods, and any other period, such as P3M, comes back
        // unchanged.
        assertEquals("Monthly Weekly Yearly P3M", Utils.getPeriod("P1M") + " " + Utils.getPeriod("P1W") + " "
                + Utils.getPeriod("P1Y") + " " + Utils.getPeriod("P3M"));
        // computeHash returns a 64-character lowercase hex digest, and the empty string also
        // hashes instead of failing.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.computeHash("abc"));
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Utils.computeHash(""));
    }

    @Test
    public void cleanDirKeepsTenNewestAndTheInstalledOnes() throws Exception {
        File dir = tmp.newFolder("lws");
        // Thirteen folders: lock and home are passed as in use below, and the others are custom-lw
        // and ten letters.
        String[] names = {"lock", "home", "custom-lw", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            // Each folder holds a file, so removing a folder must take its contents too. The times
            // rise one second per index, so lock is the oldest and j the newest.
            assertTrue(f.mkdir() && new File(f, "x").createNewFile() && f.setLastModified(1_000_000L + i * 1000));
        }
        // The path ends with a slash, and the trailing arguments name the folders kept whatever
        // their age.
        Utils.cleanDir(dir.getPath() + "/", "lock", "home");
        String[] left = dir.list();
        Arrays.sort(left);
        // 13 entries: the 3 oldest that are not in use go, however old the ones in use are
        assertArrayEquals(new String[]{"custom-lw", "d", "e", "f", "g", "h", "home", "i", "j", "lock"}, left);
    }

    /** The JSON parses, and each key not named optional is required. */
    private static void assertRequired(JSONObject complete, Parser parser, String... optional) throws Exception {
        // The complete object must parse first, so each later failure comes only from the key
        // removed.
        parser.parse(complete);
        for (Iterator<String> keys = complete.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (Arrays.asList(optional).contains(name)) continue;
            // Each round copies the complete object through its string form, so removals do not
            // pile up.
            JSONObject missing = new JSONObject(complete.toString());
            missing.remove(name);
            // The key name is the assertion message, so a failure names the key that parsed even
            // though it was missing.
            assertThrows(name, JSONException.class, () -> parser.parse(missing));
        }
    }

    /**
     * Builds an object from alternating key and value arguments; each even position must be a
     * String key.
     */
    private static JSONObject json(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }
}
