/*
 * Shared helpers for login screens: one stores the session returned by a login and rebuilds local
 * scores from it, the other asks the hosting screen to show or hide its progress bar through a
 * local broadcast.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixvibex.mynuxeacademy.bo.Login;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLoginFragment
    extends NuxeAcademyFragment
{

  protected void saveUserAndScore(Login login, String email)
  {
    // The token, user id and username come from the login response; email comes from the caller.
    // beta is stored as JSON text produced by Gson.
    SharedPreferences pref = getPreferences();
    Gson gson = new Gson();
    String beta = gson.toJson(login.beta);
    pref.edit()
        .putString("token", login.sessionToken)
        .putString("id", login.userId)
        .putString("username", login.username)
        .putString("email", email)
        .putString("beta", beta)
        .apply();

    if (login.scores != null)
    {
      for (Login.Score score : login.scores)
      {
        // Scores with moduleId 1 are skipped; the others go to DataManager, which decides whether
        // each one is kept.
        if (score.moduleId != 1)
        {
          DataManager.getInstance().storeScoreIfReal(score.moduleId, score.gameId, score.score);
        }
      }

      // Recomputes the score of each of these themes
      final List<Integer> themes = new ArrayList<>();
      themes.add(-1);
      themes.add(2);
      themes.add(3);
      themes.add(8);
      themes.add(9);
      themes.add(12);
      themes.add(11);

      // Each theme's total is recomputed from the stored game scores and saved, so theme scores
      // match what was just stored.
      for (int themeId : themes)
      {
        int rawScore = DataManager.getInstance().operateScore(themeId);
        DataManager.getInstance().setScoreForTheme(themeId, rawScore);
      }
    }
  }

  protected void onToggleProgressBar(boolean active)
  {
    // Listeners for this action read the boolean extra "businessObject": true to show the progress
    // bar, false to hide it.
    Intent intent = new Intent("onToggleProgressBarAction");
    intent.putExtra("businessObject", active);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

}
