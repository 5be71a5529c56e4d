/*
 * Tracks a three-way internet state from two inputs: network() takes the platform's network flag,
 * and tested() takes the result of a reachability test. Losing the network overrides any test
 * result and resets the failure count. Only FAILS_TO_SHOW failed tests in a row switch to
 * NO_INTERNET, and one answered test clears it. every() picks the next test interval, and title()
 * and hint() turn a state and a transport name into user text through L.t.
 */
package com.evvizo.app;

/** Has normal internet, has the network but no internet, or has no network at all? */
final class InternetState {

  enum Kind {
    OK,
    NO_NETWORK,
    NO_INTERNET
  }

  static final int FAILS_TO_SHOW = 2;

  static final long EVERY_MS = 10_000L;

  static final long EVERY_BAD_MS = 3_000L;

  static final String SETTINGS = "تنظیمات اینترنت";

  private Kind kind = Kind.OK;

  private int fails;

  Kind kind() {
    return kind;
  }

  Kind network(boolean up) {
    if (!up) {
      kind = Kind.NO_NETWORK;
      fails = 0;
    } else if (kind == Kind.NO_NETWORK) {
      // When the network comes back, the state returns to OK without a test, while a NO_INTERNET
      // state is kept until a test answers.
      kind = Kind.OK;
    }
    return kind;
  }

  Kind tested(boolean answered) {
    // Test results that arrive while the network is off are dropped.
    if (kind == Kind.NO_NETWORK) return kind;
    if (answered) {
      fails = 0;
      kind = Kind.OK;
    } else if (++fails >= FAILS_TO_SHOW) {
      kind = Kind.NO_INTERNET;
    }
    return kind;
  }

  long every() {
    return kind == Kind.OK && fails == 0 ? EVERY_MS : EVERY_BAD_MS;
  }

  static String title(Kind kind, String transport) {
    if (kind == Kind.NO_NETWORK) return L.t("وای‌فای و اینترنت همراه گوشی خاموش است");
    if (kind != Kind.NO_INTERNET) return null;
    if ("wifi".equals(transport)) return L.t("به وای‌فای وصلی ولی اینترنت نمی‌رسد");
    if ("mobile".equals(transport)) return L.t("اینترنت همراه روشن است ولی اینترنت نمی‌رسد");
    return L.t("گوشی به شبکه وصل است ولی اینترنت نمی‌رسد");
  }

  static String hint(Kind kind, String transport) {
    if (kind == Kind.NO_NETWORK) {
      return L.t("یکی از آن‌ها را روشن کن (اگر حالت هواپیما روشن است، خاموشش کن) تا بتوانی وصل شوی و بازی کنی.");
    }
    if (kind != Kind.NO_INTERNET) return null;
    if ("wifi".equals(transport)) {
      return L.t("مودم را خاموش و روشن کن و اعتبار اینترنتت را بررسی کن، یا اینترنت همراه را امتحان کن.");
    }
    if ("mobile".equals(transport)) {
      return L.t("بسته‌ی اینترنتت را بررسی کن، یا یک بار حالت هواپیما را روشن و خاموش کن.");
    }
    return L.t("اتصال اینترنت را بررسی کن و دوباره امتحان کن.");
  }
}
