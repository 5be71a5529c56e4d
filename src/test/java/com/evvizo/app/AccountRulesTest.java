/*
 * Checks the decision helpers behind the account screen, the start dialogs and the inbox by
 * feeding them hand-built JSON and plain values, with no screen or network involved. Each test
 * pins one decision table: photo versions and resizing, server error texts, name warnings,
 * notices, the tour and version prompts, and which inbox items become notifications. The tests
 * share no state, so they can run in any order.
 */
package com.evvizo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the account screen, the start dialogs and the inbox. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Test
    public void photoVersionsDecideWhetherToKeepFetchOrDropTheLocalCopy() throws Exception {
        // versionOf reads the avatar field three ways: a missing key gives ABSENT, an explicit
        // null gives NONE, and a version number comes back as is, except that a negative one such
        // as -4 is treated like a missing key.
        assertEquals(Avatar.ABSENT, Avatar.versionOf(new JSONObject("{}")));
        assertEquals(Avatar.NONE, Avatar.versionOf(new JSONObject("{\"avatar\":null}")));
        assertEquals(7, Avatar.versionOf(new JSONObject("{\"avatar\":{\"version\":7}}")));
        assertEquals(Avatar.ABSENT, Avatar.versionOf(new JSONObject("{\"avatar\":{\"version\":-4}}")));
        // decide takes the account's version first and the cached one second: ABSENT changes
        // nothing, equal versions keep the copy, a higher one (8 over 7) downloads, version 0 with
        // NO_CACHE still downloads, and NONE removes a cached copy but has nothing to do when none
        // is cached.
        assertEquals(Avatar.Action.KEEP, Avatar.decide(Avatar.ABSENT, 3));
        assertEquals(Avatar.Action.KEEP, Avatar.decide(7, 7));
        assertEquals(Avatar.Action.DOWNLOAD, Avatar.decide(8, 7));
        assertEquals(Avatar.Action.DOWNLOAD, Avatar.decide(0, Avatar.NO_CACHE));
        assertEquals(Avatar.Action.REMOVE, Avatar.decide(Avatar.NONE, 7));
        assertEquals(Avatar.Action.KEEP, Avatar.decide(Avatar.NONE, Avatar.NO_CACHE));
        // An account fetched at or before the last local change is stale.
        assertTrue(Avatar.stale(1000, 1000));
        assertFalse(Avatar.stale(1001, 1000));
    }

    @Test
    public void aPhotoIsShrunkUntilItFitsAndFailuresReadAsTexts() throws Exception {
        List<String> tried = new ArrayList<>();
        // firstSide(2000, 1500) starts at a 512 side; fit walks qualities 85 down to 45 in steps
        // of 10 at each side and shrinks the side by a fifth (512 to 410) when none fits,
        // returning the first encoding under 100,000 bytes, so 99,999 at 410/65 wins and nothing
        // after it is tried.
        byte[] fitted = Avatar.fit(Avatar.firstSide(2000, 1500), (side, quality) -> {
            tried.add(side + "/" + quality);
            return new byte[side == 410 && quality == 65 ? 99_999 : 100_000];
        });
        assertEquals(99_999, fitted.length);
        assertEquals(Arrays.asList("512/85", "512/75", "512/65", "512/55", "512/45", "410/85", "410/75", "410/65"), tried);
        try {
            // An encoder that returns null on every try never fits, so fit ends with an
            // IOException once the next side would be too small.
            Avatar.fit(130, (side, quality) -> null);
            fail();
        } catch (IOException tooLarge) {
            // 130 is tried, 104 would be under MIN_SIDE.
        }
        // crop gives a centred square as x, y and side: for 1000 by 600 the side is the shorter
        // 600 and x is (1000 - 600) / 2 = 200.
        assertArrayEquals(new int[] {200, 0, 600}, Avatar.crop(1000, 600));
        // putBody puts the Base64 form of the bytes under "image"; 0, 1, 2 encode to AAEC.
        assertEquals("AAEC", Avatar.putBody(new byte[] {0, 1, 2}).getString("image"));
        // A 405 with method_not_allowed reads as the NOT_YET text, ignoring the server message;
        // otherwise the message is trimmed and used, and a blank one falls back to the last
        // argument.
        assertEquals(L.t(Avatar.NOT_YET), Avatar.errorText(405, "method_not_allowed", "x", "fallback"));
        assertEquals("پیدا نشد.", Avatar.errorText(404, "not_found", " پیدا نشد. ", "fallback"));
        assertEquals("fallback", Avatar.errorText(500, "server_error", " ", "fallback"));
        // alreadyGone needs both the 404 status and the not_found code; a generic http_404 code
        // does not count.
        assertTrue(Avatar.alreadyGone(404, "not_found"));
        assertFalse(Avatar.alreadyGone(404, "http_404"));
    }

    @Test
    public void nameWarningsAreReadFromTheSite() throws Exception {
        // A warning with a blank title parses to null.
        assertNull(NameWarning.parse(new JSONObject("{\"title\":\" \",\"message\":\"m\"}")));
        // fromError only answers a 403 with name_warning: it reads the nameWarning object from the
        // body, and with no body it builds a warning from the fallback message with an empty at;
        // the same code under 400 gives null.
        assertEquals("t", NameWarning.fromError(403, "name_warning",
                new JSONObject("{\"nameWarning\":{\"at\":\"1\",\"title\":\"t\",\"message\":\"m\"}}"), "x").title);
        NameWarning general = NameWarning.fromError(403, "name_warning", null, "نامت مشکل دارد");
        assertEquals("نامت مشکل دارد", general.message);
        assertEquals("", general.at);
        assertNull(NameWarning.fromError(400, "name_warning", null, "x"));
    }

    @Test
    public void noticesOfAPackageOrWithoutAMessageAreDropped() throws Exception {
        // Notices of kind package and notices whose message is blank parse to null; kind outage is
        // kept and reports outage().
        assertNull(Models.Notice.parse(new JSONObject("{\"id\":\"n\",\"kind\":\"package\",\"title\":\"t\",\"message\":\"m\"}")));
        assertNull(Models.Notice.parse(new JSONObject("{\"id\":\"n\",\"kind\":\"info\",\"title\":\"t\",\"message\":\" \"}")));
        assertTrue(Models.Notice.parse(new JSONObject("{\"id\":\"n\",\"kind\":\"outage\",\"title\":\"t\",\"message\":\"m\"}")).outage());
    }

    @Test
    public void theTourWhatsNewAndTheUpdateNoticeAreDueOnlyWhenTheirRulesSaySo() throws Exception {
        // With the last two flags true, due holds only when neither of the first two is set.
        assertTrue(Tour.due(false, false, true, true));
        assertFalse(Tour.due(true, false, true, true));
        assertFalse(Tour.due(false, true, true, true));
        // What's new: not on a first start, not twice, but after an older version.
        assertFalse(WhatsNew.shouldShow(null, WhatsNew.VERSION, false));
        // shouldShow takes the last seen version, the current one and a flag: a null last version
        // shows only with the flag set, an older one (5.12.0) shows, and the current one does not
        // show again even with the flag.
        assertTrue(WhatsNew.shouldShow(null, WhatsNew.VERSION, true));
        assertTrue(WhatsNew.shouldShow("5.12.0", WhatsNew.VERSION, false));
        assertFalse(WhatsNew.shouldShow(WhatsNew.VERSION, WhatsNew.VERSION, true));
        // The update: a newer version by number, not one the user was told about.
        assertTrue(WhatsNew.tellUpdate("5.13.10", "5.13.0", null));
        // Versions compare by number, so 5.9.0 is older than 5.13.0 although it sorts higher as
        // text; a version passed last as already told is not told again.
        assertFalse(WhatsNew.tellUpdate("5.13.10", "5.13.0", "5.13.10"));
        assertFalse(WhatsNew.tellUpdate("5.9.0", "5.13.0", null));
        // Latest.parse reads android.version and returns null when it is empty.
        assertEquals("5.14.0", Models.Latest.parse(new JSONObject("{\"android\":{\"version\":\"5.14.0\"}}")).version);
        assertNull(Models.Latest.parse(new JSONObject("{\"android\":{\"version\":\"\"}}")));
    }

    @Test
    public void theInboxPostsOnlyNewItemsNotSeenInTheApp() throws Exception {
        // parse raises everyMinutes from 5 to 15 and filters items: the blank-titled "a" and the
        // id-less one are dropped, and of the two valid "a" items only the first, titled A, is
        // kept.
        PushPlan.Reply reply = PushPlan.parse(new JSONObject("{\"everyMinutes\":5,\"items\":["
                + "{\"id\":\"a\",\"type\":\"message\",\"title\":\" \"},{\"id\":\"a\",\"type\":\"message\",\"title\":\"A\"},"
                + "{\"id\":\"a\",\"type\":\"message\",\"title\":\"B\"},{\"id\":\"\",\"title\":\"C\"}]}"));
        assertEquals(15, reply.everyMinutes);
        assertEquals(1, reply.items.size());
        assertEquals("A", reply.items.get(0).title);

        // Eight items: ids starting with ticket get the type ticket, all others message.
        List<PushPlan.Item> items = new ArrayList<>();
        for (String id : new String[] {"ann-1", "note-2", "update-5.13.0", "ticket-12-1735689600000",
                "update-5.14.0", "x1", "x2", "x3"}) {
            PushPlan.Item item = new PushPlan.Item();
            item.id = id;
            item.type = id.startsWith("ticket") ? "ticket" : "message";
            item.title = id;
            items.add(item);
        }
        // Each seen record covers one item: announcement 1 covers ann-1, the seen notice covers
        // note-2, the answer entry for ticket 12 covers the ticket-12 item, and version 5.13.0
        // covers update-5.13.0.
        PushPlan.Shown shown = new PushPlan.Shown();
        shown.announcements = Collections.singleton("1");
        shown.notices = Models.Notice.addSeen(null, "note-2");
        shown.answers = Collections.singleton("12@2025-01-01T00:00:00.000Z");
        shown.version = "5.13.0";
        // Before the first seeding all is marked and nothing posted.
        PushPlan.Plan seed = PushPlan.decide(items, Collections.emptySet(), shown, false, false, false);
        assertTrue(seed.show.isEmpty());
        assertEquals(8, seed.mark.size());
        // After seeding, x1 is passed as already seen in the app, so only update-5.14.0, x2 and x3
        // are posted, and seven of the eight items come back marked.
        PushPlan.Plan plan = PushPlan.decide(items, Set.of("x1"), shown, true, false, false);
        List<String> posted = new ArrayList<>();
        for (PushPlan.Item item : plan.show) posted.add(item.id);
        assertEquals(Arrays.asList("update-5.14.0", "x2", "x3"), posted);
        assertEquals(7, plan.mark.size());
        // A listening screen gets the types instead; during a match the items wait.
        PushPlan.Plan heard = PushPlan.decide(items, Collections.emptySet(), shown, true, true, false);
        assertTrue(heard.show.isEmpty() && heard.refresh);
        // The listener receives the distinct types of the items, message and ticket, together with
        // a refresh flag.
        assertEquals(Set.of("message", "ticket"), heard.types);
        // With the last flag true nothing is marked either, so the items stay pending for a later
        // run.
        assertTrue(PushPlan.decide(items, Collections.emptySet(), shown, true, false, true).mark.isEmpty());
    }
}
