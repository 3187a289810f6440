/*
 * Cuts text into consecutive [start, end) index pairs, each at most limit chars long, that
 * together cover the whole text in order; an empty string yields an empty list.
 */
package org.mivelio.evangelion;

import java.util.ArrayList;
import java.util.List;

/** Splits text on sentence or word boundaries within a platform speech limit. */
public final class SpeechChunks {
    private SpeechChunks() {}

    public static List<int[]> split(String text, int limit) {
        if (limit < 8) throw new IllegalArgumentException("Speech limit is too small");
        List<int[]> out = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int max = Math.min(text.length(), start + limit);
            int end = max;
            if (end < text.length()) {
                // Keeps a surrogate pair whole rather than cutting between its two halves.
                if (Character.isHighSurrogate(text.charAt(end - 1))) --end;
                int sentence = -1, word = -1;
                // The search starts a third of the way in, and the last match wins. With limit 12
                // and "Go now. Then rest.", the space at index 7 follows '.', so the chunk is [0,
                // 8) and the next one starts at 8.
                for (int i = start + limit / 3; i < end; ++i) {
                    if (Character.isWhitespace(text.charAt(i))) {
                        word = i + 1;
                        int j = i - 1;
                        while (j > start && "\"'’”)]".indexOf(text.charAt(j)) >= 0) --j;
                        if (j >= start && ".!?".indexOf(text.charAt(j)) >= 0) sentence = i + 1;
                    }
                }
                if (sentence > start) end = sentence;
                else if (word > start) end = word;
            }
            out.add(new int[] {start, end});
            start = end;
        }
        return out;
    }
}
