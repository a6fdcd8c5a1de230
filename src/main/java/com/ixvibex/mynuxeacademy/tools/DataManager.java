/*
 * Loads per-theme game content from JSON assets and keeps tutorial, score and finished-game
 * progress as strings in the settings read through Tools. It is a lazily created singleton whose
 * context is set once by initialize, which has to run before any other use. Each list or map is
 * stored as text in the form that Arrays.toString or the local SparseIntArray toString writes, and
 * each reader parses it back by stripping the outer bracket pair and splitting on commas. Setting
 * a game score also records the game as finished and hands the score to the web services.
 * showFinishedThemeAlert then compares the finished count with the theme's game count, averages
 * the scores and shows the unlock message.
 */
package com.ixvibex.mynuxeacademy.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.log.AndroidLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet de charger les données des jeux
 */
public final class DataManager {

    /**
     * Intancie la classe de journalisation de la classe
     */
    private final static AndroidLogger log = new AndroidLogger(DataManager.class.getSimpleName());

    /**
     * L'instance est en static, vous savez que c'est un singleton autrement
     */
    private static volatile DataManager instance;

    /**
     * Un contexte nécessaire pour l'accès au système
     */
    private Context context;

    /**
     * Retourne l'unique instance de la classe
     */
    public static DataManager getInstance() {
        // Double-checked locking: the volatile field lets a thread skip the lock once the instance
        // is published. The second check inside the lock stops two threads that both saw null from
        // creating two instances.
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initialise l'application. C'est TRÈS IMPORTANT de le faire.
     *
     * @param applicationContext le contexte d'entrée dans l'Application
     */
    public synchronized static void initialize(Context applicationContext) {
        // Si l'instance existe déjà, il faut lever une exception
        if (DataManager.instance != null) {
            // Because getInstance creates the instance, any getInstance call before initialize
            // makes this throw, and so does a second initialize. Until initialize runs, context is
            // null and every method that reads settings or assets fails.
            throw new AssertionError("You already initialized me");
        }
        getInstance().context = applicationContext;
    }

    /**
     * Retourne un objet json pour le thème concerné
     *
     * @param themeId id du thème
     * @return l'objet json, null si erreur
     */
    public JSONObject loadDataForTheme(int themeId) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String rawJson;
            // Themes 1 and 2 share the anti-age file. Each branch first tries the asset for the
            // stored language, default "en", and falls back to the English file when that asset
            // cannot be opened, since readFileFromAsset then returns null. For example, with
            // language "de" and theme 3 it tries game_hydratation_de.json and then
            // game_hydratation_en.json.
            if (themeId == 2
                    || themeId == 1) {
                rawJson = readFileFromAsset(
                        "games/game_antiage_" + preferences.getString("language", "en") + ".json");
                if (rawJson == null) {
                    rawJson = readFileFromAsset(
                            "games/game_antiage_en.json");
                }
                return new JSONObject(rawJson);
            } else if (themeId == 3) {
                rawJson = readFileFromAsset(
                        "games/game_hydratation_" + preferences.getString("language", "en") + ".json");
                if (rawJson == null) {
                    rawJson = readFileFromAsset(
                            "games/game_hydratation_en.json");
                }
                return new JSONObject(rawJson);
            } else if (themeId == 8) {
                rawJson = readFileFromAsset(
                        "games/game_sun_" + preferences.getString("language", "en") + ".json");
                if (rawJson == null) {
                    rawJson = readFileFromAsset(
                            "games/game_sun_en.json");
                }
                return new JSONObject(rawJson);
            } else if (themeId == 9) {
                rawJson = readFileFromAsset(
                        "games/game_prod_" + preferences.getString("language", "en") + ".json");
                if (rawJson == null) {
                    rawJson = readFileFromAsset(
                            "games/game_prod_en.json");
                }
                return new JSONObject(rawJson);
            } else if (themeId == 12) {
                rawJson = readFileFromAsset(
                        "games/game_technique_" + preferences.getString("language", "en") + ".json");
                if (rawJson == null) {
                    rawJson = readFileFromAsset(
                            "games/game_technique_en.json");
                }
                return new JSONObject(rawJson);
            } else if (themeId == 11 && "fr".equals(Tools.getSettings(context).get("language"))) {
                rawJson = readFileFromAsset(
                        "games/game_revedemiel_" + preferences.getString("language", "en") + ".json");
                if (rawJson == null) {
                    rawJson = readFileFromAsset(
                            "games/game_revedemiel_en.json");
                }
                return new JSONObject(rawJson);
            } else if (themeId == 13 && "fr".equals(Tools.getSettings(context).get("language"))) {
                rawJson = readFileFromAsset(
                        "games/game_aquabella_" + preferences.getString("language", "en") + ".json");
                if (rawJson == null) {
                    rawJson = readFileFromAsset(
                            "games/game_aquabella_en.json");
                }
                return new JSONObject(rawJson);
            }
            // Default content for every theme id not handled above.
            rawJson = readFileFromAsset("games/game_brand_" + preferences.getString("language", "en") + ".json");
            if (rawJson == null) {
                rawJson = readFileFromAsset("games/game_brand_en.json");
            }
            return new JSONObject(rawJson);
        } catch (JSONException exception) {
            if (log.isWarnEnabled()) {
                log.warn("Cannot read the file", exception);
            }
        }
        return null;
    }

    /**
     * Retourne un objet json à partir d'un objet json d'un jeu et d'un ini de jeu
     *
     * @param gameId id du jeu
     * @return l'objet json, null si erreur
     */
    public JSONObject loadDataForGame(int themeId, int gameId) {
        // Loads the whole theme, then picks the game from its games array.
        JSONObject theme = loadDataForTheme(themeId);
        return (loadDataForGame(theme, gameId));
    }

    /**
     * Permet de savoir si on montre le tuto d'un jeu
     *
     * @param gameId id du jeu
     * @return la valeur
     */
    public boolean showTutorialForGame(int gameId) {
        Map<String, String> settings = Tools.getSettings(context);
        if (Tools.isValidValue(settings.get("gameTutorialDone"))) {
            String values = settings.get("gameTutorialDone");
            values = values.substring(1, values.length() - 1);
            String[] read = values.split(", ");
            List<String> gameRead = new ArrayList<>();
            gameRead.addAll(Arrays.asList(read));
            if (gameRead.contains(String.valueOf(gameId))) {
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Marque le tuto d'un jeu comme vu
     *
     * @param gameId id du jeu
     */
    public void markTutorialForGame(int gameId) {
        List<String> gameRead = new ArrayList<>();
        Map<String, String> settings = Tools.getSettings(context);
        if (Tools.isValidValue(settings.get("gameTutorialDone"))) {
            String values = settings.get("gameTutorialDone");
            // Parses the stored text back into ids: "[3, 5]" loses its brackets and splits on ", "
            // into "3" and "5".
            String[] read = values.substring(1, values.length() - 1).split(", ");
            gameRead.addAll(Arrays.asList(read));
        }
        // An id that is already present is skipped, so the list holds each game at most once.
        if (!gameRead.contains(String.valueOf(gameId))) {
            gameRead.add(String.valueOf(gameId));
        }
        // gameRead is never empty here because the current id was just added, so the one-element
        // array only fixes the element type. Arrays.toString then writes, for example, "[3, 5,
        // 8]".
        String list = Arrays.toString(gameRead.toArray(new String[1]));
        Tools.setStringSetting(context, "gameTutorialDone", list);
    }

    /**
     * Stocke le score d'un jeu
     *
     * @param themeId      id du thème
     * @param gameId       id du jeu
     * @param score        le score à stocker
     * @param idPreference notre map de préférence
     */
    public void setScoreForGame(final int themeId, final int gameId, final int score, final SharedPreferences idPreference) {
        // SparseIntArray's own toString is replaced with a plain "{key=value, key=value}" form
        // that the parsing below reads back. Keys come out in ascending order because
        // SparseIntArray keeps them sorted: game 7 at 60 and game 4 at 90 give "{4=90, 7=60}".
        final SparseIntArray gameScore = new SparseIntArray() {
            @Override
            public String toString() {
                if (size() <= 0) {
                    return "{}";
                }
                // 28 characters per entry is only the starting capacity; the builder grows past
                // it.
                StringBuilder buffer = new StringBuilder(size() * 28);
                buffer.append('{');
                for (int i = 0; i < size(); i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    int key = keyAt(i);
                    buffer.append(key);
                    buffer.append('=');
                    int value = valueAt(i);
                    buffer.append(value);
                }
                buffer.append('}');
                return buffer.toString();
            }
        };
        Map<String, String> settings = Tools.getSettings(context);
        if (Tools.isValidValue(settings.get("gameScore"))) {
            String values = settings.get("gameScore");
            values = values.substring(1, values.length() - 1);
            String[] read = values.split(", ");
            for (int i = 0; i < read.length; i++) {
                String game = read[i];
                // Each "key=value" piece is split at its first '=': "7=60" gives key 7 and value
                // 60. A stored piece in any other form makes substring or Integer.valueOf throw,
                // and the exception reaches the caller.
                gameScore.put(Integer.valueOf(game.substring(0, game.indexOf("="))), Integer.valueOf(game.substring(game.indexOf("=") + 1)));
            }
        }
        // The new score replaces any earlier one for this game, even a higher one; only theme
        // scores keep the best value.
        gameScore.put(gameId, score);
        String list = gameScore.toString();
        Tools.setStringSetting(context, "gameScore", list);
        // Each game scored here also joins the finished list that showFinishedThemeAlert counts.
        addFinishedGame(gameId);
        // The score is already saved locally before the upload is handed to SmartCommands, so the
        // stored value does not depend on the upload. Language, id and region come from the
        // caller's preferences and may be null.
        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(context) {
            @Override
            protected void runGuarded() throws Exception {
                NuxeAcademyServices.getInstance().sendScore(idPreference.getString("language", null),
                        idPreference.getString("id", null),
                        idPreference.getString("region", null),
                        themeId,
                        gameId,
                        score);
            }
        });
    }

    /**
     * Récupère le score d'un jeu
     *
     * @param gameId l'id du jeu
     * @return le score, -1 si aucun score n'est disponible
     */
    public int getScoreForGame(int gameId) {
        final SparseIntArray gameScore = new SparseIntArray() {
            @Override
            public String toString() {
                if (size() <= 0) {
                    return "{}";
                }
                StringBuilder buffer = new StringBuilder(size() * 28);
                buffer.append('{');
                for (int i = 0; i < size(); i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    int key = keyAt(i);
                    buffer.append(key);
                    buffer.append('=');
                    int value = valueAt(i);
                    buffer.append(value);
                }
                buffer.append('}');
                return buffer.toString();
            }
        };
        Map<String, String> settings = Tools.getSettings(context);
        if (Tools.isValidValue(settings.get("gameScore"))) {
            String values = settings.get("gameScore");
            values = values.substring(1, values.length() - 1);
            String[] read = values.split(", ");
            for (int i = 0; i < read.length; i++) {
                String game = read[i];
                gameScore.put(Integer.valueOf(game.substring(0, game.indexOf("="))), Integer.valueOf(game.substring(game.indexOf("=") + 1)));
            }
        }
        // indexOfKey tells a missing game apart from a stored score, so -1 means never scored,
        // while get alone would return 0 for a missing key.
        if (gameScore.indexOfKey(gameId) >= 0) {
            return gameScore.get(gameId);
        } else {
            return -1;
        }
    }

    /**
     * Stocke le score d'un thème s'il est meilleur
     *
     * @param themeId id du thème
     * @param score   le score à stocker
     */
    public void setScoreForTheme(int themeId, int score) {
        // getScoreForTheme returns -1 for an unscored theme, so the first score of 0 or more is
        // always stored. After that only a strictly higher score replaces it: stored 70, then 65
        // keeps 70, then 85 stores 85.
        if (getScoreForTheme(themeId) < score) {
            final SparseIntArray themeScore = new SparseIntArray() {
                @Override
                public String toString() {
                    if (size() <= 0) {
                        return "{}";
                    }
                    StringBuilder buffer = new StringBuilder(size() * 28);
                    buffer.append('{');
                    for (int i = 0; i < size(); i++) {
                        if (i > 0) {
                            buffer.append(", ");
                        }
                        int key = keyAt(i);
                        buffer.append(key);
                        buffer.append('=');
                        int value = valueAt(i);
                        buffer.append(value);
                    }
                    buffer.append('}');
                    return buffer.toString();
                }
            };
            Map<String, String> settings = Tools.getSettings(context);
            if (Tools.isValidValue(settings.get("themeScore"))) {
                String values = settings.get("themeScore");
                values = values.substring(1, values.length() - 1);
                String[] read = values.split(", ");
                for (int i = 0; i < read.length; i++) {
                    String theme = read[i];
                    themeScore.put(Integer.valueOf(theme.substring(0, theme.indexOf("="))), Integer.valueOf(theme.substring(theme.indexOf("=") + 1)));
                }
            }
            themeScore.put(themeId, score);
            String list = themeScore.toString();
            // Written in the same "{id=score, ...}" form as gameScore, under its own key.
            Tools.setStringSetting(context, "themeScore", list);
        }
    }

    /**
     * Récupère le score d'un thème
     *
     * @param themeId l'id du jeu
     * @return le score, -1 si aucun score n'est disponible
     */
    public int getScoreForTheme(int themeId) {
        final SparseIntArray themeScore = new SparseIntArray() {
            @Override
            public String toString() {
                if (size() <= 0) {
                    return "{}";
                }
                StringBuilder buffer = new StringBuilder(size() * 28);
                buffer.append('{');
                for (int i = 0; i < size(); i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    int key = keyAt(i);
                    buffer.append(key);
                    buffer.append('=');
                    int value = valueAt(i);
                    buffer.append(value);
                }
                buffer.append('}');
                return buffer.toString();
            }
        };
        Map<String, String> settings = Tools.getSettings(context);
        if (Tools.isValidValue(settings.get("themeScore"))) {
            String values = settings.get("themeScore");
            values = values.substring(1, values.length() - 1);
            String[] read = values.split(", ");
            for (int i = 0; i < read.length; i++) {
                String theme = read[i];
                themeScore.put(Integer.valueOf(theme.substring(0, theme.indexOf("="))), Integer.valueOf(theme.substring(theme.indexOf("=") + 1)));
            }
        }
        // Same lookup rule as getScoreForGame: -1 when the theme has no entry.
        if (themeScore.indexOfKey(themeId) >= 0) {
            return themeScore.get(themeId);
        } else {
            return -1;
        }
    }

    /**
     * Calcul si le score peut etre stocké pour un jeu, et le stocke si besoin
     *
     * @param themeId id du thème
     * @param gameId  id du jeu
     * @param score   score à stocker
     */
    public void storeScoreIfReal(int themeId, int gameId, int score) {
        // Unlike setScoreForGame, the score is stored only when gameId matches the id field of one
        // of the theme's games. It neither marks the game finished nor uploads it.
        JSONObject theme = loadDataForTheme(themeId);
        if (Tools.isValidValue(theme) == false) {
            return;
        }
        JSONArray allGames = theme.optJSONArray("games");
        if (Tools.isValidValue(allGames) == false) {
            return;
        }
        // Ids are boxed into Integer and contains boxes gameId too, so the match is by value.
        List idGames = new ArrayList();
        for (int i = 0; i < allGames.length(); i++) {
            JSONObject game = allGames.optJSONObject(i);
            if (Tools.isValidValue(game) == false) {
                continue;
            }
            // Entries without an id read as -1 and are left out.
            int id = game.optInt("id", -1);
            if (id != -1) {
                idGames.add(id);
            }
        }
        if (idGames.contains(gameId)) {
            final SparseIntArray gameScore = new SparseIntArray() {
                @Override
                public String toString() {
                    if (size() <= 0) {
                        return "{}";
                    }
                    StringBuilder buffer = new StringBuilder(size() * 28);
                    buffer.append('{');
                    for (int i = 0; i < size(); i++) {
                        if (i > 0) {
                            buffer.append(", ");
                        }
                        int key = keyAt(i);
                        buffer.append(key);
                        buffer.append('=');
                        int value = valueAt(i);
                        buffer.append(value);
                    }
                    buffer.append('}');
                    return buffer.toString();
                }
            };
            Map<String, String> settings = Tools.getSettings(context);
            if (Tools.isValidValue(settings.get("gameScore"))) {
                String values = settings.get("gameScore");
                values = values.substring(1, values.length() - 1);
                String[] read = values.split(", ");
                for (int i = 0; i < read.length; i++) {
                    String game = read[i];
                    gameScore.put(Integer.valueOf(game.substring(0, game.indexOf("="))), Integer.valueOf(game.substring(game.indexOf("=") + 1)));
                }
            }
            gameScore.put(gameId, score);
            String list = gameScore.toString();
            Tools.setStringSetting(context, "gameScore", list);
        }
    }

    /**
     * Calcul le score d'un thème
     *
     * @param themeId id du thème
     * @return -1 si aucun score, une valeur positive sinon
     */
    public int operateScore(int themeId) {
        // Averages the stored game scores over the theme's games array. Three games scored 90, 80
        // and 70 give 240 / 3 = 80. Integer division drops the fraction, so 80, 80 and 81 give 241
        // / 3 = 80.
        JSONObject theme = loadDataForTheme(themeId);
        if (Tools.isValidValue(theme) == false) {
            return -1;
        }
        JSONArray allGames = theme.optJSONArray("games");
        if (Tools.isValidValue(allGames) == false) {
            return -1;
        }
        int scoredGames = 0;
        int scoreSum = 0;
        for (int i = 0; i < allGames.length(); i++) {
            JSONObject game = allGames.optJSONObject(i);
            if (Tools.isValidValue(game) == false) {
                continue;
            }
            int id = game.optInt("id", -1);
            // getScoreForGame parses the whole stored map on each call, so this runs twice for
            // every scored game.
            if (id != -1 && getScoreForGame(id) != -1) {
                scoredGames++;
                scoreSum += getScoreForGame(id);
            }
        }
        // Every entry of games needs a stored score, otherwise the result is -1. An entry that is
        // not an object or has no "id" still counts in the length but never in scoredGames, so such a
        // theme always gives -1.
        if (scoredGames != allGames.length()) {
            return -1;
        } else {
            return scoreSum / allGames.length();
        }
    }

    /**
     * Reset les thèmes terminés
     */
    public void resetFinishedTheme() {
        // Clears the finished-game list, so the next completion count starts from zero.
        Tools.setStringSetting(context, "gameTheme", null);
    }

    /**
     * Permet de savoir si on montre le popup de theme terminé
     *
     * @param themeId id du thème
     * @return vrai si le theme ete terminé la dernière fois
     */
    public boolean showFinishedThemeAlert(int themeId) {
        JSONObject theme = loadDataForTheme(themeId);
        if (Tools.isValidValue(theme) == false) {
            return false;
        }
        JSONArray allGames = theme.optJSONArray("games");
        if (Tools.isValidValue(allGames) == false) {
            return false;
        }
        Map<String, String> settings = Tools.getSettings(context);
        // gameTheme holds game ids without their theme, so the count compared here covers every
        // game finished since the last reset. "[3, 5, 8]" splits on "," into three parts and
        // matches a theme with three games.
        if (Tools.isValidValue(settings.get("gameTheme")) && settings.get("gameTheme").split(",").length == allGames.length()) {
            // A result of -1, when some game has no score, takes the locked-message branch because
            // it is below 80. setScoreForTheme stores nothing for it, since -1 is never greater
            // than the stored value.
            int score = operateScore(themeId);
            setScoreForTheme(themeId, score);
            String text = "";
            // Vérifie si le score est suffisant pour débloquer le suivant
            if (score < 80) {
                text = context.getResources().getString(R.string.play_message_score_locked, score, 80);
            } else if (themeId == -1) {
                String nextTheme = context.getResources().getString(R.string.search_theme_anti_age);
                text = context.getResources().getString(R.string.play_message_score_unlocked_specific, nextTheme);
            } else if (themeId == 2 || themeId == 1) {
                String nextTheme = context.getResources().getString(R.string.search_theme_hydratation);
                text = context.getResources().getString(R.string.play_message_score_unlocked_specific, nextTheme);
            } else if (themeId == 3) {
                String nextTheme = context.getResources().getString(R.string.search_theme_solaires);
                text = context.getResources().getString(R.string.play_message_score_unlocked_specific, nextTheme);
            } else if (themeId == 8) {
                String nextTheme = context.getResources().getString(R.string.search_theme_huile_prodigieuse);
                text = context.getResources().getString(R.string.play_message_score_unlocked_specific, nextTheme);
            } else if (themeId == 9) {
                String nextTheme = context.getResources().getString(R.string.search_theme_technique_vente);
                text = context.getResources().getString(R.string.play_message_score_unlocked_specific, nextTheme);
            } else if (themeId == 12) {
                String nextTheme = context.getResources().getString(R.string.search_theme_reve_de_miel);
                text = context.getResources().getString(R.string.play_message_score_unlocked_specific, nextTheme);
            } else if (themeId == 11) {
                String nextTheme = context.getResources().getString(R.string.search_theme_aquabella);
                text = context.getResources().getString(R.string.play_message_score_unlocked_specific, nextTheme);
            } else if (themeId == 13) {
                text = context.getResources().getString(R.string.play_message_score_unlocked);
            }
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            // True tells the caller that the alert was shown. This method does not clear the
            // finished list; resetFinishedTheme does.
            return true;
        }
        return false;
    }

    /**
     * Ajoute un notre jeu à la liste des jeux terminés
     *
     * @param gameId id du jeu
     */
    private void addFinishedGame(int gameId) {
        List gameRead = new ArrayList();
        Map<String, String> settings = Tools.getSettings(context);
        if (Tools.isValidValue(settings.get("gameTheme"))) {
            String values = settings.get("gameTheme");
            values = values.substring(1, values.length() - 1);
            // Splits on "," and then strips spaces, so "[3, 5]" gives "3" and "5" despite the ", "
            // separator that Arrays.toString writes.
            String[] read = values.split(",");
            for (int i = 0; i < read.length; i++) {
                read[i] = read[i].replace(" ", "");
            }
            gameRead.addAll(Arrays.asList(read));
        }
        // A game already listed is not added again, so replaying a game does not raise the count
        // used by showFinishedThemeAlert.
        if (!gameRead.contains(String.valueOf(gameId))) {
            gameRead.add(String.valueOf(gameId));
        }
        String list = Arrays.toString(gameRead.toArray(new String[1]));
        Tools.setStringSetting(context, "gameTheme", list);
    }

    /**
     * Retourne un objet json à partir d'un objet json de theme et d'un ini de jeu
     *
     * @param gameId id du jeu
     * @return l'objet json, null si erreur
     */
    private JSONObject loadDataForGame(JSONObject theme, int gameId) {
        if (Tools.isValidValue(theme) == false) {
            return null;
        }
        JSONArray allGames = theme.optJSONArray("games");
        if (Tools.isValidValue(allGames) == false) {
            return null;
        }
        // gameId is taken as a position in the games array, not matched against each game's id
        // field. A position outside 0 to length minus 1 gives null, and so does an entry that is
        // not an object.
        if (gameId >= 0 && gameId < allGames.length()) {
            return allGames.optJSONObject(gameId);
        }
        return null;
    }

    /**
     * Permet de lire un fichier dans assets
     *
     * @param asset le nom du fichier
     * @return le contenu, null si erreur
     */
    private String readFileFromAsset(String asset) {
        try {
            // Opening a missing asset throws, which is how the callers' language fallback detects
            // that a translation is absent.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), "UTF-8"));
            String line;
            StringBuilder everything = new StringBuilder();
            do {
                line = reader.readLine();
                if (line != null) {
                    // readLine drops line endings, so each line gets "\n" back. The result always
                    // ends with a newline, and every line ending becomes "\n".
                    everything.append(line);
                    everything.append("\n");
                }
            } while (line != null);
            reader.close();
            return (everything.toString());
        } catch (Exception exception) {
            if (log.isWarnEnabled()) {
                log.warn("Cannot read the file", exception);
            }
        }
        return null;
    }

}
