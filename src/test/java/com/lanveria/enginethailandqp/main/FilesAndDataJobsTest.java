/*
 * Runs the engine's file and data calls the way Lua makes them. Each test starts Game with
 * LuaHost.start, puts its parameter in Dict and dispatches it with LuaHost.call, then reads the
 * answer back from Dict. An answer is either a JSON result stored under the call's name or a plain
 * integer under a fixed key. The private helpers build one-key JSON parameters, check that
 * LuaEventCall names the call before reading an answer's flag, write UTF-8 files along with their
 * parent folders, and poll for the MD5 answer, which arrives later.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanveria.engine.made.Dict;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Files and data helpers, called as Lua calls them. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndDataJobsTest {

	// files

	@Test
	public void fileChecksAndDirectoriesAnswerLua() throws Exception {
		Game game = LuaHost.start();
		// Neither a nor a/b exists yet, so createDirectory has to make both levels at once.
		File dir = new File(game.getFilesDir(), "lua_dirs/a");
		File inner = new File(dir, "b");

		// The parameter is a one-key JSON object, and the answer's flag is 1 when the folder was
		// made.
		LuaHost.call(game, "createDirectory", json("path", inner.getPath()));
		assertEquals(1, flag("createDirectory"));
		assertTrue(inner.isDirectory());

		File file = new File(inner, "x.txt");
		write(file, "x");
		write(new File(dir, "y.txt"), "y");
		// getAllFiles lists the files in subfolders too
		assertEquals(2, GameActivity.getAllFiles(dir.getPath(), ".txt").length());
		// isCanReadFile and isCanWriteFile take the bare path as their parameter, not JSON, and
		// answer 1 or 0 under LuaEventCall with the call's name as the key.
		LuaHost.call(game, "isCanReadFile", file.getPath());
		assertEquals(1, Dict.getInt("LuaEventCall", "isCanReadFile", -1));
		LuaHost.call(game, "isCanWriteFile", file.getPath());
		assertEquals(1, Dict.getInt("LuaEventCall", "isCanWriteFile", -1));
		// A path with no file behind it reads as 0.
		LuaHost.call(game, "isCanReadFile", new File(dir, "none.txt").getPath());
		assertEquals(0, Dict.getInt("LuaEventCall", "isCanReadFile", -1));

		// Clearing removes the subfolder b together with y.txt but leaves the folder a itself in
		// place.
		LuaHost.call(game, "clearDirectory", json("path", dir.getPath()));
		assertEquals(1, flag("clearDirectory"));
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
		// a folder that is not there can't be cleared
		LuaHost.call(game, "clearDirectory", json("path", inner.getPath()));
		// b went away with the clear, so this second call answers flag 0.
		assertEquals(0, flag("clearDirectory"));

		// deleteDirectory removes a even though it still exists, and answers flag 1.
		LuaHost.call(game, "deleteDirectory", json("path", dir.getPath()));
		assertEquals(1, flag("deleteDirectory"));
		assertFalse(dir.exists());

		// The call counter is read first so that the check below holds whatever count earlier
		// calls left behind.
		int asked = Dict.getInt("callLua", "isSDCardAvailable", 0);
		LuaHost.call(game, "isSDCardAvailable", null);
		// The answer is 1 because LuaHost.start marks external storage as mounted.
		assertEquals(1, Dict.getInt("sdCardAvailableResult", "isAvailable", -1));
		assertEquals(asked + 1, Dict.getInt("callLua", "isSDCardAvailable", 0));
	}

	@Test
	public void deleteUpdateRemovesTheUpdateFolder() throws Exception {
		Game game = LuaHost.start();
		// The update folder lives in the external files folder, inside a folder named by a dot and
		// the package name.
		File update = new File(game.getExternalFilesDir(null), "." + game.getPackageName() + "/update");
		write(new File(update, "scripts/hall/main.lua"), "old");

		LuaHost.call(game, "deleteUpdate", null);
		// The deletion finishes off the calling thread, so the test polls until the folder is gone
		// instead of checking at once.
		LuaHost.await(game, () -> !update.exists());
		// Only update goes; its parent folder is kept.
		assertTrue(update.getParentFile().isDirectory());
	}

	@Test
	public void unzipNewGamesUnpacksTheBundledGamesOnAFreshInstall() throws Exception {
		Game game = LuaHost.start();
		// Resetting the toast count makes the final check count only what this call shows.
		ShadowToast.reset();

		LuaHost.call(game, "unzipNewGames", null);
		assertTrue(new File(game.getFilesDir(), "scripts/hall/version.lua").isFile());
		assertTrue(new File(game.getFilesDir(), "scripts/games/common/version.lua").isFile());
		// Toasts queued on the main thread are posted first, so a late toast would still be
		// counted.
		LuaHost.idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void unzipNewGamesDropsOldUpdatesButKeepsOtherGames() throws Exception {
		Game game = LuaHost.start();
		// These are old downloaded updates under filesDir/update, kept apart from the freshly
		// unpacked filesDir/scripts.
		File scripts = new File(game.getFilesDir(), "update/scripts");
		File images = new File(game.getFilesDir(), "update/images");
		write(new File(scripts, "hall/main.lua"), "old");
		write(new File(scripts, "games/common/main.lua"), "old");
		write(new File(scripts, "games/dummy/main.lua"), "kept");
		write(new File(images, "hall.png"), "old");

		LuaHost.call(game, "unzipNewGames", null);
		// The bundled hall and common games replace their old update folders, while games/dummy,
		// which has no bundled copy, survives.
		assertFalse(new File(scripts, "hall").exists());
		assertFalse(new File(scripts, "games/common").exists());
		assertTrue(new File(scripts, "games/dummy/main.lua").isFile());
		// The images folder is emptied but not removed, since list() returns an array and not
		// null.
		assertEquals(0, images.list().length);
		assertTrue(new File(game.getFilesDir(), "scripts/hall/version.lua").isFile());
	}

	// data helpers

	@Test
	public void gzipBase64RoundTripsAJsonText() throws Exception {
		Game game = LuaHost.start();
		// The text holds Thai characters so that the round trip also proves that multibyte UTF-8
		// survives gzip and Base64.
		String text = "{\"name\":\"สมชาย\",\"cards\":[1,2,3]}";

		LuaHost.call(game, "syncZipBase64CheckJsonFormatForLua", json("content", text));
		// The answer is JSON with a flag and the Base64 of the gzipped content under result.
		JSONObject zipped = new JSONObject(LuaHost.result("syncZipBase64CheckJsonFormatForLua"));
		assertEquals(1, zipped.getInt("flag"));

		// The zipped result goes back in as the content of the reverse call.
		LuaHost.call(game, "syncUnBase64UngzipCheckJsonFormatForLua", json("content", zipped.getString("result")));
		JSONObject unzipped = new JSONObject(LuaHost.result("syncUnBase64UngzipCheckJsonFormatForLua"));
		assertEquals(1, unzipped.getInt("flag"));
		assertEquals(text, unzipped.getString("result"));

		// what is not gzip comes back as it was sent, flag 0
		String notGzip = json("content", "bm90IGd6aXA=");
		// Note that the result equals the whole parameter text, with its JSON wrapper, and not
		// only its content value.
		LuaHost.call(game, "syncUnBase64UngzipCheckJsonFormatForLua", notGzip);
		unzipped = new JSONObject(LuaHost.result("syncUnBase64UngzipCheckJsonFormatForLua"));
		assertEquals(0, unzipped.getInt("flag"));
		assertEquals(notGzip, unzipped.getString("result"));
	}

	@Test
	public void checkJsonValidAndSubstringAnswerInTheirKeys() throws Exception {
		Game game = LuaHost.start();

		// checkJsonValid reads its input from Dict jsonValid/json_data rather than from a call
		// parameter.
		Dict.setString("jsonValid", "json_data", "{\"a\":[1,\"b\"]}");
		LuaHost.call(game, "checkJsonValid", null);
		assertEquals(1, Dict.getInt("jsonValid", "valid", -1));
		// A trailing comma makes the text invalid, so valid becomes 0.
		Dict.setString("jsonValid", "json_data", "{\"a\":1,}");
		LuaHost.call(game, "checkJsonValid", null);
		assertEquals(0, Dict.getInt("jsonValid", "valid", -1));

		// The text has ten characters and the limit is 5, so the first five come back and
		// result_len 0 marks that the text was cut.
		LuaHost.call(game, "substringToLua", "{\"lua_str\":\"สวัสดีครับ\",\"lua_str_len\":5}");
		assertEquals("สวัสด", Dict.getString("substringToLua", "substringToLua_result"));
		assertEquals(0, Dict.getInt("substringToLua", "substringToLua_result_len", -1));
		// hello has 5 characters, which is within the limit of 9, so it comes back whole with
		// result_len 1.
		LuaHost.call(game, "substringToLua", "{\"lua_str\":\"hello\",\"lua_str_len\":9}");
		assertEquals("hello", Dict.getString("substringToLua", "substringToLua_result"));
		assertEquals(1, Dict.getInt("substringToLua", "substringToLua_result_len", -1));
	}

	@Test
	public void verifyMD5AnswersWhetherTheFileMatches() throws Exception {
		Game game = LuaHost.start();
		File file = new File(game.getFilesDir(), "hall.zip");
		write(file, "hall");
		// %032x pads the digest to 32 hex digits, keeping the leading zeros that BigInteger would
		// otherwise drop.
		String md5 = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest("hall".getBytes(StandardCharsets.UTF_8))));

		// The expected MD5 is sent in upper case and returned in lower case, so the comparison
		// ignores case.
		JSONObject answer = verify(game, "{\"filePath\":\"" + file.getPath() + "\",\"md5\":\"" + md5.toUpperCase() + "\"}");
		assertEquals(1, answer.getInt("flag"));
		assertEquals(md5, answer.getString("md5"));
		assertEquals(file.getPath(), answer.getString("filePath"));

		// a file that is not there
		answer = verify(game, "{\"filePath\":\"" + file.getPath() + ".none\",\"md5\":\"" + md5 + "\"}");
		// A missing file answers flag 0 with an empty md5, and it does so through the same
		// LuaEventCall path.
		assertEquals(0, answer.getInt("flag"));
		assertEquals("", answer.getString("md5"));
	}

	private static JSONObject verify(Game game, String parm) throws Exception {
		// The result is cleared to null first, so the await below waits for this call's answer and
		// not the previous one.
		Dict.setString("VerifyMD5", "VerifyMD5_result", null);
		LuaHost.call(game, "VerifyMD5", parm);
		LuaHost.await(game, () -> Dict.getString("VerifyMD5", "VerifyMD5_result") != null);
		// VerifyMD5 also names itself in LuaEventCall, which Lua reads to learn which call
		// answered.
		assertEquals("VerifyMD5", Dict.getString("LuaEventCall", "LuaEventCall"));
		return new JSONObject(Dict.getString("VerifyMD5", "VerifyMD5_result"));
	}

	private static String json(String key, String value) throws Exception {
		// For example, json("path", "/x") gives {"path":"/x"}, with the value escaped by
		// JSONObject.
		return new JSONObject().put(key, value).toString();
	}

	private static int flag(String name) throws Exception {
		// The answer is read only after checking that this call was the last one to report in
		// LuaEventCall.
		assertEquals(name, Dict.getString("LuaEventCall", "LuaEventCall"));
		return new JSONObject(LuaHost.result(name)).getInt("flag");
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are made first because the tests write into paths that do not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

}
