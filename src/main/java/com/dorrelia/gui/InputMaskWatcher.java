/*
 * Rewrites an EditText from each message, using a mask text split into delimiter-separated parts.
 * A blocked token in the input, empty input, an empty mask, or more parts than the mask set the
 * field to one space. With as many parts as the mask, the input is kept and "_" is appended only
 * when its last character is in allowedChars. With fewer parts, a tail length is built from the
 * current part and the later mask parts, and that many final mask characters are appended.
 */
package com.dorrelia.gui;

import android.widget.EditText;

import com.dorrelia.api.callback.MessageCallback;

// Completes the typed text with the still missing tail of the mask text.
final class InputMaskWatcher extends MessageCallback {
    final MainActivity activity;
    final String fullText;
    /**
     * Null skips the token check.
     */
    final String[] blockedTokens;
    final EditText inputField;
    /**
     * String.split reads this as a regular expression.
     */
    final String delimiter;
    final String allowedChars;

    InputMaskWatcher(MainActivity activity, String fullText, String tokens[], EditText field, String delimiter, String allowedChars) {
        super();
        this.activity = activity;
        this.fullText = fullText;
        this.blockedTokens = tokens;
        this.inputField = field;
        this.delimiter = delimiter;
        this.allowedChars = allowedChars;
    }

    @Override
    public final void onMessage(String s) {
        if(!fullText.isEmpty() && !s.isEmpty()) {
            if(blockedTokens != null) {
                String tokens[] = blockedTokens;
                int len = tokens.length;
                int idx = 0;
                String token;
                for(; idx < len; idx++) {
                    token = tokens[idx];
                    if(s.contains(token)) {
                        inputField.setText(" ");
                        return;
                    }
                }
            }
            // split drops trailing empty strings, so "12-" split on "-" gives one part.
            String inputParts[] = s.split(delimiter);
            String maskParts[] = fullText.split(delimiter);
            String suffix = String.valueOf(s.charAt(s.length() - 1));
            if(inputParts.length <= maskParts.length) {
                if(inputParts.length == maskParts.length) {
                    if(allowedChars.contains(suffix)) {
                        inputField.setText(s + "_");
                    } else {
                        inputField.setText(" ");
                    }
                    return;
                }
                int missingDelimiters = maskParts.length - inputParts.length;
                int wordIndex = 0;
                // wordIndex ends as the count of characters of s found in allowedChars, and it
                // serves as the index of the part being typed.
                for(int chIdx = 0; chIdx < s.length(); chIdx++) {//calculate matching characters
                    for(int delimIdx = 0; delimIdx < allowedChars.length(); delimIdx++) {
                        if(allowedChars.charAt(delimIdx) == s.charAt(chIdx)) {
                            wordIndex++;
                            break;
                        }
                    }

                }
                int currentPartLength = 0;
                if(wordIndex < inputParts.length) {
                    currentPartLength = inputParts[wordIndex].length();
                }
                // Example with mask "12-34-56", delimiter and allowedChars "-", and input "12-": 3
                // mask parts, 1 input part and wordIndex 1, so currentPartLength is 0 and
                // missingInPart is 2.
                int missingInPart = maskParts[wordIndex].length() - currentPartLength;
                if(missingInPart < 0)
                    missingInPart = 0;
                int tailLength = missingDelimiters + missingInPart;
                if(wordIndex + 1 < maskParts.length) {
                    for(int k = wordIndex + 1; k < maskParts.length; k++) {
                        tailLength += maskParts[k].length();
                    }
                }
                // A last character from allowedChars already covers one tail character; in the
                // example, 2+2+2 becomes 5, appending "34-56" to give "12-34-56".
                if(allowedChars.contains(suffix))
                    tailLength -= 1;
                String appendedString = fullText.substring(fullText.length() - tailLength);
                inputField.setText(s+appendedString);
                return;
            }
        }
        // The field gets one space, not an empty string.
        inputField.setText(" ");
    }
}
