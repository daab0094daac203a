/*
 * Scores a password's strength as an integer, with higher meaning stronger. A null password throws
 * at length(), and an empty one scores 0.
 */
package com.obdarel.filemanager.utils;

public class PasswordStrong {
     public static int getPwdScore(String pwd) {
        int score = 0;
        int length = pwd.length();
        int numUpper = 0;
        int numLower = 0;
        int numNumber = 0;
        int numSymbol = 0;
        char temp;
        for (int x = 0; x < length; x++) {
           temp = pwd.charAt(x);
              if (temp <= 'Z' && temp >= 'A')
                numUpper += 1;
              else if (temp <= 'z' && temp >= 'a')
                 numLower += 1;
              else if (temp <= '9' && temp >= '0')
                 numNumber += 1;
              else if ((temp >= '!' && temp <= '/') ||
                 (temp >= ':' && temp <= '@') ||
                 (temp >= '{' && temp <= '~')) {
                 numSymbol += 1;
                 score += 2;
              }
              // Every character adds 2, and ASCII punctuation adds another 2. Characters that are
              // not ASCII letters, digits or punctuation, such as a space, still get the base 2.
              score += 2;
       }
       score += length;

       // Only one variety tier applies. For example, "Ab1!" gets 4*2 + 2 + 4 = 14, plus 20 for all
       // four classes, so it returns 34. Letters alone get no bonus.
       if ((numUpper != 0) && (numLower != 0) && (numNumber != 0) && (numSymbol != 0)) {
         score += 20;
       } else if (((numUpper + numLower) != 0) && (numNumber != 0) && (numSymbol != 0)) {
         score += 15;
       } else if (((numUpper + numLower) != 0) && (numNumber == 0) && (numSymbol != 0)) {
         score += 10;
       } else if (((numUpper + numLower) != 0) && (numNumber != 0) && (numSymbol == 0)) {
         score += 5;
       }
       return score;
     }
}
