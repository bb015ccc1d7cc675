/*
 * Parses '|'-separated pattern^replacement rules and applies them to a string in rule order, each
 * rule replacing every occurrence before the next rule runs.
 */
package fenrevel;

public class Macro {
    FastVector keys=new FastVector(20,20);
    FastVector replacements=new FastVector(20,20);

    public Macro(String substStr) {
        // each substitution rule is { |"somePattern"^"replaceString" }+
        FastStringTokenizer tok=new FastStringTokenizer(substStr, "|");
        while(tok.hasMoreTokens()) {
            String entry=tok.nextToken().trim();
            int caretPos=entry.indexOf('^');
            // Text before the first caret is the pattern; e.g. 'ab^xy' gives key 'ab' and
            // replacement 'xy'.
            keys.addElement(entry.substring(0, caretPos));
            replacements.addElement(entry.substring(caretPos+1));
        }
    }

    public String applyTo(String inStr) {
        if(inStr==null)
            return null;
        for(int i=0; i<keys.size(); i++) {
            String key=(String)keys.elementAt(i);
            int start=0, keyPos;
            while((keyPos=inStr.indexOf(key, start))>=0) {
                String replacement=(String)replacements.elementAt(i);
                inStr=replaceAt(keyPos, key, replacement, inStr);
                // Resumes after the inserted text, so key 'a' with replacement 'aa' turns 'a' into
                // 'aa' and stops instead of looping.
                start=keyPos+replacement.length();
            }
         }
        return inStr;
    }

    private String replaceAt(int off, String key, String replacement, String inStr) {
        return inStr.substring(0, off)+replacement+inStr.substring(off+key.length());
    }
}
