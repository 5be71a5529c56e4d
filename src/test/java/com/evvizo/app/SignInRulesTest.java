/*
 * The rules the sign-in screens rest on: AuthForms' checks of typed identifiers, the register
 * and reset forms, server field routing, the resend countdown and captcha images, and Blocked's
 * parsing of a block, its rename token and its rename form.
 */
package com.evvizo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    @After
    public void noBlock() {
        // Blocked keeps its state in static members across tests, and the block tests set it
        // through seen, atSignIn and sent.
        Blocked.clear();
    }

    @Test
    public void identifiersArePhonesInAnyDigitsOrEmails() {
        // Accepted: Persian digits with a space and a dash, the +98 and 0098 forms, and an email
        // with surrounding spaces. Rejected: an empty string, a ten-digit number, a number not
        // starting 09, "a@b", and an email followed by more text.
        for (String ok : new String[] {"۰۹۱۲ 123-4567", "+989121234567", "00989121234567", " a.b@mail.ir "}) {
            assertNull(ok, AuthForms.identifierError(ok));
        }
        for (String bad : new String[] {"", "0912123456", "08121234567", "a@b", "0912@1234567.ir x"}) {
            assertNotNull(bad, AuthForms.identifierError(bad));
        }
        // A string containing @ is not taken as a phone number, even when it starts with digits.
        assertFalse(AuthForms.looksLikePhone("9121234567@x.ir"));
        // latinDigits maps both Persian and Arabic-Indic digit forms. digits keeps digits only,
        // capped at the count: "۱۲-۳۴" gives "1234", then "123". cleanRef drops spaces, converts
        // digits and uppercases: " ab ۱۲ c " gives "AB12C".
        assertEquals("0912", AuthForms.latinDigits("۰٩۱۲"));
        assertEquals("123", AuthForms.digits("۱۲-۳۴", 3));
        assertEquals("AB12C", AuthForms.cleanRef(" ab ۱۲ c "));
    }

    @Test
    public void registerFormReportsEachFieldTopToBottom() {
        // The key order must follow the form from top to bottom. An empty email raises no error,
        // and a bad password hides the mismatch with its confirmation, so no "confirm" key appears
        // here.
        assertEquals(Arrays.asList("firstName", "lastName", "phone", "password"),
                Arrays.asList(AuthForms.registerErrors(" ", null, "", "", "short", "other").keySet().toArray()));
        assertTrue(AuthForms.registerErrors("a", "b", "09121234567", "", "long-enough", "long-enough").isEmpty());
        // "x@y" fails as an email, and a confirmation that differs only in letter case still
        // fails, so the comparison is case-sensitive.
        assertEquals(Arrays.asList("email", "confirm"), Arrays.asList(AuthForms.registerErrors(
                "a", "b", "09121234567", "x@y", "long-enough", "long-enougH").keySet().toArray()));
        assertEquals(AuthForms.registerErrors("a", "b", "09121234567", "", "long-enough", "").get("confirm"),
                L.t("رمز را یک بار دیگر بنویس."));
        // Names are capped at 50 characters and passwords at 128; 51 and 129 are one past each
        // limit.
        assertEquals(L.t("نام حداکثر ۵۰ حرف است."),
                AuthForms.registerErrors("x".repeat(51), "b", "09121234567", "", "long-enough", "long-enough").get("firstName"));
        assertEquals(L.t("رمز حداکثر ۱۲۸ کاراکتر است."),
                AuthForms.registerErrors("a", "b", "09121234567", "", "p".repeat(129), "p".repeat(129)).get("password"));
    }

    @Test
    public void resetFormNeedsSixDigitsAndAMatchingNewPassword() {
        // "۱۲۳ 456" counts as six digits once cleaned, while "1234567" has seven and fails.
        // "short" fails the password rule, and because the confirmation matches it, no confirm key
        // is added.
        assertTrue(AuthForms.resetErrors("۱۲۳ 456", "new-password", "new-password").isEmpty());
        assertEquals(Arrays.asList("code", "password"),
                Arrays.asList(AuthForms.resetErrors("1234567", "short", "short").keySet().toArray()));
        assertEquals(L.t("رمز تازه باید حداقل ۸ کاراکتر باشد."), AuthForms.resetErrors("123456", "", "").get("password"));
        assertEquals(L.t("تکرار رمز با خود رمز یکی نیست."),
                AuthForms.resetErrors("123456", "new-password", "new-passworD").get("confirm"));
    }

    @Test
    public void serverErrorsLandOnTheFieldTheyName() {
        // A field hint is used when it is among the allowed fields. With a null or empty hint, the
        // code is routed: phone_taken goes to identifier or phone, email_or_phone to email. A hint
        // outside the list ("ref") or a general code like rate_limited gives null.
        assertEquals("password", AuthForms.fieldOf("invalid_credentials", "password", "identifier", "password"));
        assertEquals("identifier", AuthForms.fieldOf("phone_taken", null, "identifier", "password"));
        assertEquals("phone", AuthForms.fieldOf("phone_taken", "", "firstName", "phone", "email"));
        assertEquals("email", AuthForms.fieldOf("email_or_phone", null, "phone", "email"));
        assertEquals("captcha", AuthForms.fieldOf("invalid_captcha", null, "identifier", "captcha"));
        assertEquals("code", AuthForms.fieldOf("code_expired", "code", "code"));
        assertEquals("lastName", AuthForms.fieldOf("invalid_last_name", null, "firstName", "lastName"));
        assertNull(AuthForms.fieldOf("rate_limited", null, "identifier", "captcha"));
        assertNull(AuthForms.fieldOf("invalid_ref", "ref", "code"));
    }

    @Test
    public void resendCountdownAndCaptchaImages() {
        // resendSeconds treats 0 as 60, keeps 90 and caps 5000 at 3600. resendLabel shows the
        // countdown while above zero and the resend label at 0.
        assertEquals(60, AuthForms.resendSeconds(0));
        assertEquals(90, AuthForms.resendSeconds(90));
        assertEquals(3600, AuthForms.resendSeconds(5000));
        assertEquals(L.f("ارسال دوباره تا {0} ثانیه‌ی دیگر", "۵"), AuthForms.resendLabel(5));
        assertEquals(L.t("ارسال دوباره‌ی کد"), AuthForms.resendLabel(0));

        // Only a data URL with an image/png type and ;base64 is decoded. Missing ;base64, a text
        // type, the four-character payload and the oversized payload with an invalid character all
        // give null.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0};
        String b64 = Base64.getEncoder().encodeToString(png);
        assertArrayEquals(png, AuthForms.imageBytes("data:image/png;base64," + b64));
        assertNull(AuthForms.imageBytes("data:image/png," + b64));
        assertNull(AuthForms.imageBytes("data:text/plain;base64," + b64));
        assertNull(AuthForms.imageBytes("data:image/png;base64,AAAA"));
        assertNull(AuthForms.imageBytes("data:image/png;base64,*" + "A".repeat(300_000)));
    }

    @Test
    public void aBlockIsParsedWithItsFallbacksAndPendingName() throws Exception {
        // The message is trimmed, kind "name" sets nameBlock, the pending names are read and the
        // third argument becomes atLogin.
        Blocked.Block b = Blocked.parse(new JSONObject("{\"message\":\" بسته \",\"blocked\":{\"kind\":\"name\","
                + "\"renameToken\":\"t1\",\"pendingName\":{\"firstName\":\"سارا\",\"lastName\":\"محمدی\"}}}"), "x", true);
        assertEquals("بسته", b.message);
        assertTrue(b.nameBlock && b.pending() && b.atLogin);
        assertEquals("t1", b.renameToken);
        assertEquals("محمدی", b.pendingLast);

        // With no message in the JSON, the second argument is used, trimmed. A JSON null
        // renameToken becomes Java null, and null input falls back to FALLBACK.
        Blocked.Block other = Blocked.parse(new JSONObject("{\"blocked\":{\"kind\":\"other\",\"renameToken\":null}}"),
                " از شبکه ", false);
        assertEquals("از شبکه", other.message);
        assertFalse(other.nameBlock || other.pending());
        assertNull(other.renameToken);
        assertEquals(L.t(Blocked.FALLBACK), Blocked.parse(null, null, false).message);
        // keep carries the earlier block's rename token into a new block that has none.
        assertEquals("t1", Blocked.keep(Blocked.parse(null, null, true), b).renameToken);
    }

    @Test
    public void aBlockAtSignInStaysUntilDismissedOthersLiftOnSuccess() throws Exception {
        JSONObject name = new JSONObject("{\"message\":\"بسته\",\"blocked\":{\"kind\":\"name\",\"renameToken\":\"t1\"}}");
        // A 403 account_disabled from seen makes a block that is not at login. A later one without
        // a token keeps "t1", and a 200 clears it.
        Blocked.seen(403, "account_disabled", name, null);
        assertFalse(Blocked.current().atLogin);
        Blocked.seen(403, "account_disabled", new JSONObject("{\"blocked\":{\"kind\":\"name\"}}"), "بسته");
        assertEquals("t1", Blocked.current().renameToken);
        Blocked.seen(200, null, null, null);
        assertNull(Blocked.current());

        // A block from atSignIn survives a 200 and a 403 with another code, and sent adds a
        // pending name while keeping "t1"; only dismiss removes it.
        Blocked.atSignIn(name, null);
        Blocked.seen(200, null, null, null);
        Blocked.seen(403, "other_code", name, null);
        Blocked.sent(new JSONObject("{\"message\":\"فرستاده\",\"blocked\":{\"kind\":\"name\","
                + "\"pendingName\":{\"firstName\":\"a\",\"lastName\":\"b\"}}}"));
        Blocked.Block held = Blocked.current();
        assertTrue(held.atLogin && held.pending());
        assertEquals("t1", held.renameToken);
        Blocked.dismiss();
        assertNull(Blocked.current());

        // A block that came from seen is not removed by dismiss.
        Blocked.seen(403, "account_disabled", name, null);
        Blocked.dismiss();
        assertNotNull(Blocked.current());
    }

    @Test
    public void theRenameFormChecksBothNames() {
        // check returns an array whose first element names the first failing field, or null when
        // both names pass. The first name is checked before the last, 51 characters fail, 50 pass,
        // and surrounding spaces are trimmed.
        assertEquals("firstName", Blocked.check(" ", "")[0]);
        assertEquals("lastName", Blocked.check("سارا", null)[0]);
        assertEquals("firstName", Blocked.check("x".repeat(51), "y".repeat(51))[0]);
        assertEquals("lastName", Blocked.check("x".repeat(50), "y".repeat(51))[0]);
        assertNull(Blocked.check(" سارا ", "x".repeat(50)));
    }
}
