/*
 * Builds search-result snippets: extractSnippets finds every case-insensitive match of a regex in
 * the text, merges nearby matches into ranges, widens each range out toward punctuation delimiters
 * and wraps the matches in <b> tags. The widths used are picked on each call from whether
 * Tool.isContainChinese reports Chinese text. toRegexAlternation and toFtsQuery turn a user query
 * into that regex pattern and into a full-text search query.
 */
package app.search;

import com.dranozo.note.android.phone.utils.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnippetHighlighter {
  /**
   * Both defaults are overwritten at the start of each extractSnippets call by updateMaxWidth and
   * updateContextLength.
   */
  public int maxWidth = 40;
  public int contextLength = 10;
  /**
   * Includes full-width CJK punctuation alongside the ASCII marks.
   */
  public char[] delimiters = new char[] { ',', '.', ';', '?', '!', '，', '。', '；', '？', '！' };
  
  public List<String> extractSnippets(String text, String pattern) {
    // The pattern is a regex, such as the output of toRegexAlternation.
    Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text);
    List<int[]> matches = new ArrayList<>();
    while (matcher.find()) {
      // Each entry holds the match start and the match length.
      matches.add(new int[] { matcher.start(), matcher.group(0).length() });
    } 
    updateContextLength(text);
    updateMaxWidth(text);
    // Merge neighbouring matches into ranges narrower than maxWidth
    List<int[]> ranges = new ArrayList<>();
    // Trace with maxWidth 40 and matches (start, length) (0,3), (20,4), (50,5): the second gives
    // width 24, the third would give 55 so i steps back, yielding ranges [0,24] then [50,55].
    for (int i = 0; i < matches.size(); i++) {
      int start = matches.get(i)[0];
      int width;
      int nextWidth;
      for (width = matches.get(i)[1]; width < this.maxWidth; width = nextWidth) {
        i++;
        if (i >= matches.size())
          break; 
        int[] match = matches.get(i);
        nextWidth = match[1] + match[0] - start;
        if (nextWidth >= this.maxWidth) {
          i--;
          break;
        } 
      } 
      ranges.add(new int[] { start, start + width });
    } 
    List<String> snippets = new ArrayList<>();
    int length = text.length();
    for (int[] range : ranges) {
      int delimiter = indexOfDelimiterBefore(text, range[0]);
      int start = range[0] - this.contextLength;
      if (delimiter < 0) {
        if (start < 0)
          start = 0; 
      } else {
        // A delimiter farther back than contextLength is ignored in favour of the fixed window;
        // e.g. range start 50 and contextLength 30 with a delimiter at 44 gives start 45, but with
        // one at 9 gives start 20.
        if (range[0] - delimiter > this.contextLength) {
          delimiter = start;
        } else if (start <= 0) {
          delimiter = 0;
        } 
        start = delimiter;
      } 
      // The end is exclusive, so a found delimiter character is left out of the snippet; without
      // one, the end is the range end plus contextLength, capped at the text length.
      int end = indexOfDelimiterAfter(text, range[1]);
      if (end < 0) {
        if (range[1] + this.contextLength > length) {
          end = length;
        } else {
          end = range[1] + this.contextLength;
        } 
      } 
      // Extend the snippet to following delimiters until it is wide enough
      int width = end - start;
      // Each pass jumps to the next delimiter; when none remains, contextLength more characters,
      // capped at the text length, are added once and the loop ends even if the snippet is still
      // narrower than maxWidth.
      while (width < this.maxWidth) {
        int next = indexOfDelimiterAfter(text, end + 1);
        if (next >= 0) {
          end = next;
          width = next - start;
          continue;
        } 
        if (end + this.contextLength > length) {
          end = length;
        } else {
          end += this.contextLength;
        } 
        break;
      } 
      snippets.add(highlight(text.substring(start, end).trim(), pattern));
    } 
    return snippets;
  }
  
  public String highlight(String text, String pattern) {
    // $0 reinserts the whole match unchanged, so the original case is kept inside the tags.
    return text.replaceAll("(?i)" + pattern, "<b>$0</b>");
  }
  
  public String stripHighlight(String text) {
    // The reluctant group unwraps each <b> pair on its own rather than spanning from the first
    // opening tag to the last closing one.
    return text.replaceAll("(?i)<b>(.*?)</b>", "$1");
  }
  
  public String toFtsQuery(String query) {
    query = stripSpecialChars(query);
    // A single character becomes a lowercase prefix query, e.g. "A" gives "a*"; one longer word is
    // returned as is, and several become prefix terms joined by OR, e.g. "Foo Bar" gives "foo* OR
    // bar*".
    if (query.length() == 1)
      return query.toLowerCase() + "*"; 
    String[] words = query.toLowerCase().split(" ");
    if (words.length == 1)
      return words[0]; 
    StringBuilder stringBuilder = new StringBuilder();
    for (String word : words) {
      // Blank pieces from repeated spaces are skipped, so they add no empty terms.
      if (word.trim().length() >= 1)
        stringBuilder.append(word).append("* OR "); 
    } 
    if (stringBuilder.length() == 0)
      return ""; 
    return stringBuilder.substring(0, stringBuilder.length() - " OR ".length()).toString();
  }
  
  public String toRegexAlternation(String query) {
    query = stripSpecialChars(query);
    String[] words = query.toLowerCase().split(" ");
    // e.g. "Foo Bar" gives "foo|bar"; a single word needs no alternation.
    if (words.length == 1)
      return words[0]; 
    StringBuilder stringBuilder = new StringBuilder();
    for (String word : words) {
      if (word.trim().length() >= 1)
        stringBuilder.append(word).append("|"); 
    } 
    if (stringBuilder.length() == 0)
      return ""; 
    return stringBuilder.substring(0, stringBuilder.length() - 1).toString();
  }
  
  /**
   * Removes backslash, *, +, |, ., ?, $, &, ^, comma, parentheses, brackets and braces before a
   * query becomes a pattern or FTS query.
   */
  public final String stripSpecialChars(String text) {
    return text.replaceAll("[\\\\\\*\\+\\|\\.\\?\\$\\&\\^\\,\\(\\)\\[\\]\\{\\}]", "");
  }
  
  public final int indexOfDelimiterAfter(String text, int index) {
    // Returns the index of the delimiter itself, or -1 when none exists from index on.
    if (index >= text.length())
      return -1; 
    while (index < text.length()) {
      for (char c : this.delimiters) {
        if (c == text.charAt(index))
          return index; 
      } 
      index++;
    } 
    return -1;
  }
  
  // Returns the position just after the nearest delimiter before index
  public final int indexOfDelimiterBefore(String text, int index) {
    // Position 0 is never tested, so a delimiter at the very start of the text is not found.
    while (index > 0) {
      for (char c : this.delimiters) {
        if (c == text.charAt(index))
          return index + 1; 
      } 
      index--;
    } 
    return -1;
  }
  
  /**
   * Context of 10 characters for Chinese text and 30 otherwise, added around a range when no
   * nearby delimiter bounds it.
   */
  public final void updateContextLength(String text) {
    int value;
    if (Tool.isContainChinese(text)) {
      value = 10;
    } else {
      value = 30;
    } 
    this.contextLength = value;
  }
  
  /**
   * Width of 40 for Chinese text and 100 otherwise; both the merge loop and the snippet widening
   * compare against it.
   */
  public final void updateMaxWidth(String text) {
    int value;
    if (Tool.isContainChinese(text)) {
      value = 40;
    } else {
      value = 100;
    } 
    this.maxWidth = value;
  }
}
