// Stand-in for the Easemob chat SDK's HanziToPinyin: Chinese characters to pinyin, done by Android's ICU
// transliterator ("Han-Latin", then accents dropped), so 张 gives "zhang"; Latin letters stay as they are.
package com.easemob.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

public class HanziToPinyin {
    private static HanziToPinyin instance;

    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static class Token {
        public String target;

        Token(String target) {
            this.target = target;
        }
    }

    public static synchronized HanziToPinyin getInstance() {
        if (instance == null)
            instance = new HanziToPinyin();
        return instance;
    }

    /** One token whose target is the text in pinyin. */
    public synchronized ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        tokens.add(new Token(transliterator.transliterate(input)));
        return tokens;
    }
}
