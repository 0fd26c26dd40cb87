/*
 * Runs a token gate for players who are neither full members nor legacy upgrades. Once the
 * "Tokens" experiment resolves to a non-control variant, a one-second timer on the UI thread
 * spends bought play time and shows the gate when it runs out. While the icon window is expanded,
 * that timer offers reward popups instead. Token count, seconds left and a comma-separated
 * key=value state string all live in GCState. getState and saveState convert that string to a map
 * and back, and reward callbacks edit the map between the two calls. showGate is also public:
 * callers pass a callback that learns whether play may continue.
 */
package dranozo.sdk;

import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.sdk.ui.popups.scenes.TokenAwardController;
import dranozo.sdk.ui.popups.scenes.TokenEmptyController;
import dranozo.sdk.ui.popups.scenes.TokenRequiredController;
import dranozo.sdk.utilities.JulianDate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GCTokens {
  /**
   * True for any variant other than "[control]"; it is set only in the setup callback, so it stays
   * false until the experiment resolves.
   */
  public boolean enabled = false;
  private boolean iconbased = false;

  private Timer _timer;

  /**
   * Non-null while the matching popup is open, which stops duplicate popups and lets the timer
   * close it; the controller's callback resets it to null.
   */
  private TokenEmptyController showingEmpty;
  private TokenRequiredController showingUseToken;

  /**
   * Set by showRewardView and cleared only in the award callback; while it is true, the timer
   * skips reward checks and the gate.
   */
  private boolean showingReward;
  private int tokensAwarded;
  private String rechargeEveryText;
  private int rechargeEveryHours;
  /**
   * Seconds of play bought by one token: the experiment's minutes times 60.
   */
  private int tokenTime;

  /**
   * Edits the freshly parsed token-state map just before it is saved back.
   */
  private interface StateUpdater {
    void update(HashMap<String, String> map);
  }

  GCTokens() {
    setup();
  }

  /**
   * Any parse failure yields defaultValue, e.g. "abc", null or " 5" (parseInt does not trim
   * spaces).
   */
  private int tryParseInt(String text, int defaultValue) {
    int result = defaultValue;

    try {
      result = Integer.parseInt(text);
    } catch (Exception e) {
      // failed
    }

    return result;
  }

  /**
   * Runs once a second on the UI thread after setup enables tokens.
   */
  private void timerOneSecond() {
    if (!DranoZo.isActive()) {
      return;
    }

    if (DranoZo.iconWindow.isShowingTokenCount()) {
      DranoZo.iconWindow.showTokenCount(GCState.getTokenCount());
    }

    // The empty-token popup no longer applies once the player has time, tokens or a membership.
    if (showingEmpty != null &&
            (GCState.getTokenSecondsLeft() > 0 || GCState.getTokenCount() > 0 || GCState.isLegacyUpgrade() || GCState.isFullMember())) {
      showingEmpty.close();
    }

    // The use-token popup is closed unconfirmed once time is running, no tokens remain or a
    // membership applies.
    if (showingUseToken != null &&
            (GCState.getTokenSecondsLeft() > 0 || GCState.getTokenCount() == 0 || GCState.isLegacyUpgrade() || GCState.isFullMember())) {
      showingUseToken.close(false);
    }

    // While the SDK reports visible UI, nothing below runs, so the countdown does not tick.
    if (DranoZo.hasUiVisible()) {
      return;
    }

    if (!GCState.isLegacyUpgrade() && !GCState.isFullMember()) {
      if (!GCState.getAppInitialized() || showingReward) {
        return;
      }

      // In the expanded icon window only reward checks happen and no time is spent.
      if (DranoZo.iconWindow.isExpanded()) {
        HashMap<String, String> state = getState();
        String launchedId = "launched_" + DranoZo.getActivity().getApplicationContext().getPackageName();
        int[] lastRecharge = getLastRecharge();
        // Start of the current recharge period, e.g. with a 6-hour period at 14:37:20 it has hour
        // 12 and zero minutes and seconds; a change in this string triggers "welcome back".
        String lastRechargeString = String.format("%04d-%02d-%02d %02d:%02d:%02d", lastRecharge[0], lastRecharge[1], lastRecharge[2], lastRecharge[3], lastRecharge[4], lastRecharge[5]);

        // This package has no launched_ key: if no launched_ key exists at all, the first-launch
        // reward also records the period; otherwise the new-game reward leaves last_daily_reward
        // unset, so a period reward can follow later.
        if (state.get(launchedId) == null) {
          boolean launchedBefore = false;

          for (String key : state.keySet()) {
            if (key.startsWith("launched_")) {
              launchedBefore = true;
              break;
            }
          }

          if (!launchedBefore) {
            showRewardView(TokenAwardController.Usage.Daily, "your " + rechargeEveryText + "reward", "Get started with " + tokensAwarded + " free " + (tokensAwarded == 1 ? "token" : "tokens"), "", tokensAwarded, (map) -> {
              DranoZo.events().track("Tokens Claimed", "Reason", "Daily Reward", "Amount", tokensAwarded);
              map.put(launchedId, "yes");
              map.put("last_daily_reward", lastRechargeString);
            });
          } else {
            showRewardView(TokenAwardController.Usage.NewGame, "you got " + (tokensAwarded == 1 ? "a token" : "tokens"), tokensAwarded + (tokensAwarded == 1 ? " token" : " tokens") + " for trying another DranoZo game", "", tokensAwarded, (map) -> {
              DranoZo.events().track("Tokens Claimed", "Reason", "New Game", "Amount", tokensAwarded);
              map.put(launchedId, "yes");
            });
          }
        } else if (!lastRechargeString.equals(state.get("last_daily_reward"))) {
          // Reached for a package already launched whose stored period start differs from the
          // current one, meaning a new period began.
          GCBroadcastReceiver.clearNotification(DranoZo.getActivity(), GCBroadcastReceiver.NotificationChannelId.DailyTokens);

          showRewardView(TokenAwardController.Usage.Daily, "welcome back", "Your " + rechargeEveryText + "free " + (tokensAwarded == 1 ? "token" : "tokens"), "", tokensAwarded, (map) -> {
            DranoZo.events().track("Tokens Claimed", "Reason", "Daily Reward", "Amount", tokensAwarded);
            map.put("last_daily_reward", lastRechargeString);
          });
        }
      } else {
        // One second of bought time is spent per tick.
        int secondsLeft = GCState.getTokenSecondsLeft();

        if (secondsLeft > 0) {
          GCState.setTokenSecondsLeft(secondsLeft - 1);
        } else if (!showingReward) {
          // Repeats each second at zero, but showGate opens no second popup while one is open.
          showGate("", (completed) -> { });
        }
      }

      // Refreshed on every tick for non-members, including ticks that only checked rewards.
      DranoZo.iconWindow.setTimerCountdown(GCState.getTokenSecondsLeft(), GCConfig.GatesConfig.Position.top_right);
    }
  }

  /**
   * Tokens are added and the state changed only when the award popup's callback runs; the state is
   * parsed again at that point, so changes made while the popup was open are kept.
   */
  private void showRewardView(TokenAwardController.Usage usage, String title, String message, String footer, int addTokens, StateUpdater updateState) {
    if (showingReward) {
      return;
    }

    showingReward = true;

    PopupActivity.Launch(DranoZo.getActivity(), new TokenAwardController(usage, title, message, footer, addTokens, () -> {
      GCState.setTokenCount(GCState.getTokenCount() + addTokens);
      showingReward = false;

      HashMap<String, String> state = getState();
      updateState.update(state);
      saveState(state);
    }));
  }

  /**
   * Parses "k1=v1,k2=v2" and drops pairs without exactly one '=', e.g. "a=1,b,c=2=3" gives only
   * a→1; an empty string gives an empty map.
   */
  private HashMap<String, String> getState() {
    HashMap<String, String> map = new HashMap<>();

    for (String pair : GCState.getTokenState().split(",")) {
      String[] parts = pair.split("=");

      if (parts.length == 2) {
        map.put(parts[0], parts[1]);
      }
    }

    return map;
  }

  /**
   * Order follows HashMap iteration; keys and values must not contain ',' or '=' to be read back
   * by getState.
   */
  private void saveState(HashMap<String, String> state) {
    StringBuffer stringBuffer = new StringBuffer();

    for (Map.Entry<String, String> entry : state.entrySet()) {
      if (stringBuffer.length() > 0) {
        stringBuffer.append(',');
      }

      stringBuffer.append(entry.getKey());
      stringBuffer.append('=');
      stringBuffer.append(entry.getValue());
    }

    GCState.setTokenState(stringBuffer.toString());
  }

  public void setup() {
    GCExperiments.waitFor("Tokens", "[control]", (variant) -> {
      enabled = !"[control]".equals(variant);
      iconbased = "IconBased".equals(variant);

      // Format "award,minutes", e.g. "3,10" gives 3 tokens and tokenTime 600; without a second
      // part, 5 minutes (300 s) is used.
      String[] rechargeTokens = GCExperiments.get("RechargeTokens", "2,5").split(",");
      tokensAwarded = tryParseInt(rechargeTokens[0], 2);
      tokenTime = 60 * tryParseInt((rechargeTokens.length > 1 ? rechargeTokens[1] : "5"), 5);
      rechargeEveryHours = tryParseInt(GCExperiments.get("RechargeEveryHours", "24"), 24);
      // The trailing space lets the text sit inside sentences, e.g. "your daily reward"; other
      // periods give "your reward".
      rechargeEveryText = rechargeEveryHours == 24 ? "daily " : (rechargeEveryHours == 1 ? "hourly " : "");

      if (this.enabled) {
        _timer = new Timer();
        // Starts at once and repeats every 1000 ms; the task runs on the Timer thread, so it moves
        // to the UI thread.
        _timer.scheduleAtFixedRate(new TimerTask() {
          public void run() {
            DranoZo.getActivity().runOnUiThread(() -> {

              timerOneSecond();
            });
          }
        }, 0, 1000);
      }
    });
  }

  public int getSecondsPerToken() {
    return (DranoZo.isCheatMode() ? 30 : tokenTime);
  }

  public int getSecondsToNextRecharge() {
    // Period start plus period length, both in days, minus now, times 86400: a 24-hour period that
    // began 10 hours ago gives 14/24 day = 50400 s. In cheat mode 1/480 day = 180 s, matching the
    // 3-minute buckets of getLastRecharge.
    return (int)Math.round(((DranoZo.isCheatMode() ? JulianDate.encodeJD(getLastRecharge()) + (1.0 / 480.0) : JulianDate.encodeJD(getLastRecharge()) + (rechargeEveryHours / 24.0)) - JulianDate.now()) * 86400.0);
  }

  /**
   * Uses fields in the order year, month, day, hour, minute, second. The hour is floored to a
   * multiple of the period, e.g. hour 14 with 6 hours gives 12 and with 24 gives 0; in cheat mode
   * minute 47 becomes 45.
   */
  public int[] getLastRecharge() {
    int[] result = JulianDate.decodeJD(JulianDate.now(), null);

    if (DranoZo.isCheatMode()) {
      result[5] = 0;
      result[4] = (result[4] / 3) * 3;
    } else {
      result[5] = result[4] = 0;
      result[3] = (result[3] / rechargeEveryHours) * rechargeEveryHours;
    }

    return result;
  }

  public void scheduleDailyRewardNotification() {
    // E.g. "Your daily tokens are ready", or "Your daily token is ready" when one token is
    // awarded.
    String content = "Your " + rechargeEveryText + (tokensAwarded == 1 ? "token is" : "tokens are") + " ready";
    String title = "Claim your " + rechargeEveryText + "reward";

    GCBroadcastReceiver.scheduleNotification(DranoZo.getActivity(), GCBroadcastReceiver.NotificationChannelId.DailyTokens, content, title, R.drawable.logomark, getSecondsToNextRecharge() * 1000);
  }

  /**
   * Completes with true at once when a membership applies or time remains. Otherwise it opens the
   * use-token or empty popup; if that popup is already open, this call's callback is never
   * invoked.
   */
  public void showGate(String gate, DranoZo.GateCompletionCallback completed) {
    if (GCState.isLegacyUpgrade() || GCState.isFullMember() || GCState.getTokenSecondsLeft() > 0) {
      completed.onCompleted(true);
      return;
    }

    if (GCState.getTokenCount() > 0) {
      if (showingUseToken == null) {
        showingUseToken = new TokenRequiredController((confirmed) -> {
          showingUseToken = null;

          // The count is checked again on confirm because it can change while the popup is open;
          // one token adds getSecondsPerToken() to the remaining time.
          if (confirmed && GCState.getTokenCount() > 0) {
            DranoZo.events().track("Token Used");
            GCState.setTokenCount(GCState.getTokenCount() - 1);
            GCState.setTokenSecondsLeft(GCState.getTokenSecondsLeft() + getSecondsPerToken());
            completed.onCompleted(true);
          } else {
            completed.onCompleted(false);
          }
        });

        PopupActivity.Launch(DranoZo.getActivity(), showingUseToken);
      }
    } else {
      if (showingEmpty == null) {
        showingEmpty = new TokenEmptyController(() -> {
          showingEmpty = null;
          // The result reflects the state at close, so buying a membership or time while the popup
          // is open counts as success.
          completed.onCompleted(GCState.getTokenSecondsLeft() > 0 || GCState.isFullMember() || GCState.isLegacyUpgrade());
        });

        PopupActivity.Launch(DranoZo.getActivity(), showingEmpty);
      }
    }
  }
}
