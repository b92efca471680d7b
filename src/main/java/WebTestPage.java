/*
 * Holds one node of a test tree read from a binary stream, where pages, test sections and
 * questions nest, and walks that tree to pick pages, grade answers and write results. loadTestPage
 * builds the tree recursively from tagged, length-prefixed records; populatePages then flattens
 * page nodes into an output array, sampling a fixed number of pages below any section that asks
 * for random selection. gradeQuestions must run before the scoring and report methods, since it
 * fills each question leaf's strOurAnswer and iOurScore from a variable list. The text, XML,
 * Properties and interaction reports each recurse to the leaves and number questions in tree
 * order, counting every pair of an individually graded matching or drag-and-drop question as its
 * own question.
 */
import java.io.DataInputStream;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Random;

/**
 * A node's kind is fixed by iPageType from its record tag; question fields stay at their defaults
 * on page and section nodes, and only nodes with no children are treated as questions by the
 * grading and report methods.
 */
public class WebTestPage implements Cloneable {
    
    /**
     * Object.clone copies fields shallowly, so a clone shares arrChildren and its strings with the
     * node it came from; populatePages relies on this to place page copies in its output without
     * rebuilding subtrees.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    /**
     * Reads one record and, for page and section records, all of its child records depth first,
     * filling this node's fields. Each record starts with a tag int and a length int; the tag
     * picks the field layout and the length bounds how many of the counted fields are read. Throws
     * IOException on an unrecognised tag, and passes on whatever the stream throws on a short
     * read.
     */
    public boolean loadTestPage(
        DataInputStream dataInputStream,
        int iSectionId,
        String sTabs,
        boolean verbose
    ) throws java.io.IOException {
        // iAmtRead counts bytes consumed after the two header ints and is compared with iLen after
        // each field; once it reaches iLen, bResult turns false and the remaining fields of this
        // record are not read.
        int iLen, iAmtRead = 0;
        boolean bResult = true;
        // Indentation grows by four spaces per nesting level and is handed to each child call.
        String sTabsInChild = sTabs + "    ";
        
        // The caller's section id is set first so page and question nodes inherit the enclosing
        // section; a section record replaces it with the id from its own data.
        this.iSectionId = iSectionId;
        
        // Both header ints are read before the switch, so iLen is known before any field is
        // checked against it.
        iPageType = dataInputStream.readInt();
        iLen = dataInputStream.readInt();
        
        switch( iPageType ) {
            case PAGE_TYPE:
                int iStrLen;
                iStrLen = dataInputStream.readInt();
                iAmtRead += 4;
                // Worked case: with iLen 20 and an 8-byte name, iAmtRead goes to 4 and then 12,
                // both below 20, so the child count is read; with iLen 12 the name brings iAmtRead
                // to 12, the count is skipped and iNumChildren stays 0.
                if ( iAmtRead >= iLen )
                    bResult = false;
                else {
                    strPageName = WebTest.readString( dataInputStream, iStrLen );
                    iAmtRead += iStrLen;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                }
                
                if ( bResult ) {
                    // The child count is the last counted field; the child records that follow are
                    // read by the recursive calls below and are not added to iAmtRead, so this
                    // record's length does not cover them.
                    iNumChildren = dataInputStream.readInt();
                    iAmtRead += 4;
                    
                    // A count of zero or less leaves arrChildren null; every traversal method
                    // checks iNumChildren > 0 before touching the array, which keeps that null
                    // from being reached.
                    if ( iNumChildren > 0 ) {
                        arrChildren = new WebTestPage[ iNumChildren ];
                        for ( int iSubPages = 0; iSubPages < iNumChildren; iSubPages++ ) {
                            arrChildren[ iSubPages ] = new WebTestPage();
                            // Children receive the section id passed into this call, since page
                            // records carry none of their own.
                            arrChildren[ iSubPages ].loadTestPage( dataInputStream, iSectionId, sTabsInChild, verbose );
                        }
                    }
                }
                
                break;
                
            // A section record carries four ints: its id, how many pages to pick at random, its
            // flags, then the child count, each read only while the length allows.
            case TESTSECTION_TYPE:
                this.iSectionId = dataInputStream.readInt();
                iAmtRead += 4;
                if ( iAmtRead >= iLen )
                    bResult = false;
                
                if ( bResult ) {
                    // A positive iNumberRandomPages makes populatePages and getNumPages treat this
                    // node as a random-selection point.
                    iNumberRandomPages = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                }
                
                if ( bResult ) {
                    iSectionFlags = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                }
                
                if ( bResult ) {
                    iNumChildren = dataInputStream.readInt();
                    iAmtRead += 4;
                    
                    if ( iNumChildren > 0 ) {
                        arrChildren = new WebTestPage[ iNumChildren ];
                        for ( int iSubPageSection = 0; iSubPageSection < iNumChildren; iSubPageSection++ ) {
                            arrChildren[ iSubPageSection ] = new WebTestPage();
                            // Unlike the page case, children get this.iSectionId, the value just
                            // read, so every descendant reports this section in the XML,
                            // Properties and interaction output.
                            arrChildren[ iSubPageSection ].loadTestPage( dataInputStream, this.iSectionId, sTabsInChild, verbose );
                        }
                    }
                }
                
                break;
                
            // A question record holds its id, type code and flags, then five length-prefixed
            // strings in fixed order: page name, variable name, question text, correct answer and
            // choices.
            case QUESTION_TYPE:
                iQuestId = dataInputStream.readInt();
                iAmtRead += 4;
                if ( iAmtRead >= iLen )
                    bResult = false;
                
                if ( bResult ) {
                    iQuestType = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                    
                    // The formatters and lZeroTime are set only here, in the same block that sets
                    // iQuestType, so any leaf whose type is not UNKNOWN has them;
                    // handleInteractions uses them only on such leaves.
                    dateFormatter = new SimpleDateFormat( "yyyy/MM/dd" );
                    timeFormatter = new SimpleDateFormat( "HH:mm:ss" );    
                    date2004Formatter = new SimpleDateFormat( "yyyy-MM-dd" );    
                    // lZeroTime is the millisecond value of midnight as java.sql.Time parses it in
                    // the local zone; adding a duration to it and formatting with HH:mm:ss turns
                    // milliseconds into a clock-style duration for interaction latency.
                    lZeroTime = Time.valueOf( "00:00:00" ).getTime();
                }
                
                if ( bResult ) {
                    iQuestFlags = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                }
                
                // The page name read here later becomes the prefix of each interaction id in
                // handleInteractions.
                if ( bResult ) {
                    iStrLen = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                    else {
                        strPageName = WebTest.readString( dataInputStream, iStrLen );
                        iAmtRead += iStrLen;
                        if ( iAmtRead >= iLen )
                            bResult = false;
                    }
                }
                
                // The variable name is the key that gradeQuestions, isQuestionOnPage and
                // isQuestionCorrect match, ignoring case, against submitted answers, and that
                // setInteraction matches against its questionName.
                if ( bResult ) {
                    iStrLen = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                    else {
                        strVarName = WebTest.readString( dataInputStream, iStrLen );
                        iAmtRead += iStrLen;
                        if ( iAmtRead >= iLen )
                            bResult = false;
                    }
                }
                
                if ( bResult ) {
                    iStrLen = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                    else {
                        strQuestionText = WebTest.readString( dataInputStream, iStrLen );
                        iAmtRead += iStrLen;
                        if ( iAmtRead >= iLen )
                            bResult = false;
                    }
                }
                
                // The correct answer's layout depends on the type: fill-in-blank keeps
                // alternatives separated by '|', while matching and drag-and-drop keep
                // comma-separated pairs such as 1-2,2-1 that GetMatchingPairString splits.
                if ( bResult ) {
                    iStrLen = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                    else {
                        strCorrectAnswer = WebTest.readString( dataInputStream, iStrLen );
                        iAmtRead += iStrLen;
                        if ( iAmtRead >= iLen )
                            bResult = false;
                    }
                }
                
                // Choices are separated by '|'; handleInteractions maps each position to a letter,
                // so the first choice is A.
                if ( bResult ) {
                    iStrLen = dataInputStream.readInt();
                    iAmtRead += 4;
                    if ( iAmtRead >= iLen )
                        bResult = false;
                    else {
                        strChoices = WebTest.readString( dataInputStream, iStrLen );
                        if ( ( iAmtRead += iStrLen ) >= iLen )
                            bResult = false;
                    }
                }
                
                break;
                
            default:
                // Any tag other than the three record constants aborts the load with an
                // IOException, which propagates up through every enclosing recursive call.
                throw new java.io.IOException();
        }
        // The result is true for every record that reaches this point; a record cut short by its
        // length shows up only as fields left at their defaults.
        return true;
    }

    // returns the new iDestIndex
    public int populatePages( WebTestPage[] arr, int iDestIndex, int iMax, boolean bInsideRand, Random random ) {
        // Appends copies of page nodes into arr starting at iDestIndex, children before the node
        // itself, and returns the next free index. iMax bounds the index at which this node adds
        // itself. bInsideRand is true while a random section gathers its candidate pool, so nested
        // random sections contribute all of their pages instead of sampling.
        if ( iNumChildren > 0 ) {
            // if this is a random section, need to collect all the pages
            // that are below this point before selecting
            if ( iNumberRandomPages > 0 && bInsideRand == false ) {
                // These are the pool of every page below this random section and a parallel flag
                // per entry marking ones already picked, so that no page is chosen twice.
                WebTestPage[] arrInnerPages = null;
                boolean[] arrSelected = null;
                int iNumSubPages = 0;
                
                // getNumPages(true) ignores random counts, so the pool is sized to the full page
                // count below each child, matching what the populatePages calls below fill with
                // bInsideRand true.
                for ( int iSubPage = 0; iSubPage < iNumChildren; iSubPage++ )
                    iNumSubPages += arrChildren[ iSubPage ].getNumPages( true );
                
                arrInnerPages = new WebTestPage[ iNumSubPages ];
                arrSelected = new boolean[ iNumSubPages ];
                
                // iAllPages tracks the write position in the pool across children, just as
                // iDestIndex does for the output array.
                int iAllPages = 0;
                for ( int iSubPage = 0; iSubPage < iNumChildren; iSubPage++ )
                    iAllPages = arrChildren[ iSubPage ].populatePages( arrInnerPages, iAllPages, iNumSubPages, true, random );
                
                // now that we have all pages, select pages, mark that they've
                // been selected, and add them to the output array
                for ( int iIndex = 0; iIndex < iNumSubPages; iIndex++ )
                    arrSelected[ iIndex ] = false;
                
                // Picks iNumberRandomPages pool entries. Worked case: with a pool of 5 and entries
                // 2 and 3 taken, a draw of 3 walks down to 1 and takes it; a draw landing on 0
                // when 0 is taken moves on to the upward walk below.
                int iNumPagesToAdd = iNumberRandomPages;
                for ( int iIndex = 0; iIndex < iNumPagesToAdd; iIndex++ ) {
                    // The absolute value of the draw, reduced modulo the pool size, gives the
                    // starting index within the pool.
                    int iInnerIndex = Math.abs( random.nextInt() ) % iNumSubPages;
                    while ( iInnerIndex > 0 && arrSelected[ iInnerIndex ] == true )
                        iInnerIndex--;
                    // The downward walk stops at index 0 even if that entry is taken, so this
                    // second walk searches upward from there for the first free entry.
                    if ( arrSelected[ iInnerIndex ] == true ) {
                        while ( iInnerIndex < ( iNumSubPages - 1 ) && arrSelected[ iInnerIndex ] == true )
                            iInnerIndex++;
                    }
                    arrSelected[ iInnerIndex ] = true;
                    
                    try {
                        // The output receives a shallow clone of the chosen pool entry, which is
                        // itself already a clone; if cloning throws, the slot is skipped and
                        // iDestIndex does not advance.
                        arr[ iDestIndex ] = (WebTestPage)arrInnerPages[ iInnerIndex ].clone();
                        iDestIndex++;
                    }
                    catch ( CloneNotSupportedException e ) {
                    }
                }
            }
            // otherwise, just have our children do our traversing
            else {
                // Non-random nodes, and any node reached while a random pool is being gathered,
                // thread the destination index through each child in order.
                for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                    iDestIndex = arrChildren[ iIndex ].populatePages( arr, iDestIndex, iMax, bInsideRand, random );
            }
        }
        
        // now add ourselves
        if ( iPageType == PAGE_TYPE && iDestIndex < iMax ) {
            // Only page records add themselves, after their descendants, so a page containing
            // sub-pages lands after them, while sections and questions contribute only through
            // their children. The iMax check stops this node from writing at or past the bound.
            try {
                arr[ iDestIndex ] = (WebTestPage)this.clone();
                iDestIndex++;
            }
            catch ( CloneNotSupportedException e ) {
            }
        }
        
        // The caller chains this value into the next sibling's call.
        return iDestIndex;
    }
    
    // if num rand questions is > 0, then set to that regardless of contents
    // otherwise, do our job and pass along to our children
    public int getNumPages( boolean bInsideRand ) {
        // Counts the entries populatePages will produce. Worked case: a section with three child
        // pages and iNumberRandomPages 2 reports 2 from outside a pool but 3 when asked with
        // bInsideRand true; a page with two child pages reports 3, itself included.
        if ( iNumberRandomPages > 0 && bInsideRand == false )
            return iNumberRandomPages;
        
        int iNumPages = 0;
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumPages += arrChildren[ iIndex ].getNumPages( bInsideRand );
        }
        if ( iPageType == PAGE_TYPE )
            iNumPages++;
        return iNumPages;
    }
    
    // returns the max score for this page (i.e. max score possible if all
    // questions are given the correct answers
    public int getMaxScore() {
        // Sums leaf maxima over the tree. An individually graded leaf scores one point per
        // comma-separated pair of its correct answer, so 1-2,2-3,3-1 gives 3; any other leaf with
        // a known type gives 1, and UNKNOWN leaves give 0. The check tests only the flag, so it
        // applies to whichever type carries it.
        int iResult = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iResult += arrChildren[ iIndex ].getMaxScore();
        }
        else {
            if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                iResult = 1;
                int iCommaIndex = strCorrectAnswer.indexOf( ',' );
                while ( iCommaIndex != -1 ) {
                    iResult++;
                    iCommaIndex = strCorrectAnswer.indexOf( ',', iCommaIndex + 1 );
                }
            }
            else if ( iQuestType != UNKNOWN ) {
                iResult = 1;
            }
        }
        
        return iResult;
    }
    
    // returns the score for this page (considering the question answers
    // that are currently set
    public int getScore() {
        // Returns the sum of iOurScore over question leaves, which reflects answers only after
        // gradeQuestions has set each leaf's score; before that every leaf contributes the field
        // default of 0.
        int iResult = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iResult += arrChildren[ iIndex ].getScore();
        }
        else {
            if ( iQuestType != UNKNOWN )
                iResult = iOurScore;
        }
        
        return iResult;
    }
    
    // returns whether or not a score can even be determined for this page
    public boolean isScoreable() {
        // A subtree is scoreable only when none of its leaves is a short-answer or essay question,
        // for which isCorrect always returns 0; one such leaf anywhere makes every ancestor
        // unscoreable. Empty pages and UNKNOWN leaves count as scoreable.
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ ) {
                if ( !arrChildren[ iIndex ].isScoreable() )
                    return false;
            }
            return true;
        }
        else {
            if ( iQuestType == SHORTANSWER || iQuestType == ESSAY )
                return false;
            else
                return true;
        }
    }

    // returns 1 if our answer to this question is correct, 0 otherwise
    public int isCorrect() {
        // Compares strOurAnswer with strCorrectAnswer as a whole, and a null answer scores 0.
        // Short-answer, essay and UNKNOWN types fall through to 0.
        switch( iQuestType ) {
            case TRUEFALSE:
                // True/false ignores case, so true matches TRUE.
                if ( strOurAnswer != null && strOurAnswer.equalsIgnoreCase( strCorrectAnswer ) )
                    return 1;
                else
                    return 0;
                
            case MULTCHOICE:
                // Multiple-choice uses exact, case-sensitive equality, so an answer with several
                // choices must list them in the same order and spelling as the stored correct
                // answer.
                if ( strOurAnswer != null && strOurAnswer.equals( strCorrectAnswer ) )
                    return 1;
                else
                    return 0;
                
            case FILLBLANK: {
                // Walks the '|' separated alternatives, comparing each without regard to case.
                // Worked case: with correct answer color|colour and answer Colour, the first pass
                // cuts color at the pipe at index 5 and fails, and the second takes everything
                // after index 5, colour, and returns 1.
                int iCorrectIndex = -1;
                // The loop guard only filters out a null answer; each pass either returns or moves
                // to the next alternative, and the last alternative, found when no further pipe
                // exists, always returns.
                while ( strOurAnswer != null ) {
                    int iPipeIndex = strCorrectAnswer.indexOf( '|', iCorrectIndex + 1 );
                    String sCorrectAnswer;
                    if ( iPipeIndex != -1 )
                        sCorrectAnswer = strCorrectAnswer.substring( iCorrectIndex + 1, iPipeIndex );
                    else
                        sCorrectAnswer = strCorrectAnswer.substring( iCorrectIndex + 1 );
                    if ( strOurAnswer.equalsIgnoreCase( sCorrectAnswer ) )
                        return 1;
                    if ( iPipeIndex == -1 )
                        return 0;
                    iCorrectIndex = iPipeIndex;
                }
                
                return 0;
            }
                
            // Matching and drag-and-drop compare the whole pair list ignoring case, so 1-2,2-1
            // does not match 2-1,1-2; individually graded ones are scored pair by pair through the
            // two-argument overload instead.
            case MATCHING:
            case DRAGDROP:
                if ( strOurAnswer != null && strOurAnswer.equalsIgnoreCase( strCorrectAnswer ) )
                    return 1;
                else
                    return 0;
        }
        
        return 0;
    }
    
    /**
     * Scores one pair. answer must already be a single pair such as 2-3 taken from the student's
     * list; it is compared, ignoring case, with the pair of the same number from the correct
     * answer. An empty answer scores 0 even when the correct answer has no such pair and would
     * also come back empty.
     */
    public int isCorrect( int iIndex, String answer ) {
        int iReturn = 0;
        
        String correctAnswer = GetMatchingPairString( iIndex, strCorrectAnswer );
        if ( answer != null && answer.length() > 0 && answer.equalsIgnoreCase( correctAnswer ) )
            iReturn = 1;
        
        return iReturn;
    }
    
    /**
     * Counts true/false leaves; it pairs with getNumCorrectTFQuestions, which reuses isCorrect on
     * the same leaves so the two counts line up after grading.
     */
    public int getNumTFQuestions() {
        int iNumQuestions = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumQuestions += arrChildren[ iIndex ].getNumTFQuestions();
        }
        else {
            if ( iQuestType == TRUEFALSE )
                iNumQuestions = 1;
            else
                iNumQuestions = 0;
        }
        
        return iNumQuestions;
    }
    
    /**
     * Uses each leaf's current strOurAnswer, so the result reflects the last gradeQuestions or
     * isQuestionCorrect call.
     */
    public int getNumCorrectTFQuestions() {
        int iNumQuestions = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumQuestions += arrChildren[ iIndex ].getNumCorrectTFQuestions();
        }
        else {
            if ( iQuestType == TRUEFALSE )
                iNumQuestions = isCorrect();
            else
                iNumQuestions = 0;
        }
        
        return iNumQuestions;
    }
    
    /**
     * Counts every gradable item other than true/false: one per multiple-choice or fill-in-blank
     * leaf, and for matching or drag-and-drop one per pair when graded individually, otherwise
     * one. Short-answer and essay leaves add nothing.
     */
    public int getNumMCQuestions() {
        int iNumQuestions = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumQuestions += arrChildren[ iIndex ].getNumMCQuestions();
        }
        else {
            switch ( iQuestType ) {
                case MATCHING:
                case DRAGDROP:
                    iNumQuestions = 1;
                    if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                        int iCommaIndex = strCorrectAnswer.indexOf( ',' );
                        while ( iCommaIndex != -1 ) {
                            iNumQuestions++;
                            iCommaIndex = strCorrectAnswer.indexOf( ',', iCommaIndex + 1 );
                        }
                    }
                    break;
                    
                case MULTCHOICE:
                case FILLBLANK:
                    iNumQuestions = 1;
                    break;
            }
        }
        
        return iNumQuestions;
    }
    
    /**
     * Mirrors getNumMCQuestions item for item with 0 or 1 per item, so the correct count never
     * exceeds the total for the same tree and answers.
     */
    public int getNumCorrectMCQuestions() {
        int iNumQuestions = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumQuestions += arrChildren[ iIndex ].getNumCorrectMCQuestions();
        }
        else {
            switch ( iQuestType ) {
                case MATCHING:
                case DRAGDROP:
                    if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                        int iNumAnswers = 1;
                        int iCommaIndex = strCorrectAnswer.indexOf( ',' );
                        while ( iCommaIndex != -1 ) {
                            iNumAnswers++;
                            iCommaIndex = strCorrectAnswer.indexOf( ',', iCommaIndex + 1 );
                        }
                        // Each pair is pulled from the student's list by number and scored
                        // separately. Worked case: correct answer 1-2,2-1 and answer 2-1,1-3 give
                        // pair 1 as 1-3, which is wrong, and pair 2 as 2-1, which is right, so
                        // this leaf adds 1.
                        for ( int iIndex = 0; iIndex < iNumAnswers; iIndex++ )
                            iNumQuestions += isCorrect( iIndex, GetMatchingPairString( iIndex, strOurAnswer ) );
                    }
                    else
                        iNumQuestions = isCorrect();
                    break;
                    
                case MULTCHOICE:
                case FILLBLANK:
                    iNumQuestions = isCorrect();
                    break;
            }
        }
        
        return iNumQuestions;
    }
    
    /**
     * Returns true if any question leaf below has the given variable name, ignoring case, and
     * stops searching at the first hit. varName must not be null once a question leaf is reached.
     */
    public boolean isQuestionOnPage( String varName ) {
        boolean result = false;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ ) {
                if ( arrChildren[ iIndex ].isQuestionOnPage( varName ) )
                    return true;
            }
            return false;
        }
        else {
            if ( iQuestType != UNKNOWN && varName.equalsIgnoreCase( strVarName ) )
                result = true;
        }
        
        return result;
    }
    
    /**
     * Scores one submitted answer against each leaf with the matching variable name and stores it
     * as that leaf's strOurAnswer, leaving iOurScore untouched. Scores from every matching leaf
     * are summed, so two leaves sharing a name both take the answer and both count.
     */
    public int isQuestionCorrect( String varName, String strOurAnswer ) {
        int score = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                score += arrChildren[ iIndex ].isQuestionCorrect( varName, strOurAnswer );
        }
        else {
            if ( iQuestType != UNKNOWN ) {
                if ( varName.equalsIgnoreCase( strVarName ) ) {
                    // The parameter shadows the field, so this. is needed to keep the answer for
                    // later isCorrect and report calls.
                    this.strOurAnswer = strOurAnswer;
                    
                    if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                        int numPairs = 1;
                        int commaIndex = strCorrectAnswer.indexOf( ',' );
                        while ( commaIndex != -1 ) {
                            numPairs++;
                            commaIndex = strCorrectAnswer.indexOf( ',', commaIndex+1 );
                        }
                        
                        for ( int pair = 0; pair < numPairs; pair++ )
                            score += isCorrect( pair, GetMatchingPairString( pair, this.strOurAnswer ) );
                    }
                    else {
                        score = isCorrect();
                    }
                }
            }
        }
        
        return score;
    }
    
    // Traverse our tree, and if it's a question, grade it based on
    // our scheme (flags, etc.)
    // if we're a question, then collect our answer
    // if tf, mc, s-ans: mark correct or not
    // if fill-in-blank: break apart pipe-deliminated answers
    // and the same thing for matching and drag&drop: break apart
    // into pairs, and mark each; (if no pairs, then lump it into 1 answer)
    public void gradeQuestions( Variable[] variables, int numVars, boolean verbose ) {
        // Every node clears its answer and score first, so a leaf whose variable is missing ends
        // with a null answer and score 0 instead of values from an earlier grading.
        strOurAnswer = null;
        iOurScore = 0;
        
        if ( iNumChildren > 0 ) {
            for ( int iChild = 0; iChild < iNumChildren; iChild++ )
                arrChildren[ iChild ].gradeQuestions( variables, numVars, verbose );
        }
        else {
            // got a question!
            if ( iQuestType != UNKNOWN ) {
                // Only the first numVars entries are searched, and the first name that matches,
                // ignoring case, supplies the answer.
                for ( int i = 0; i < numVars; i++ ) {
                    if ( variables[ i ].strVarName.equalsIgnoreCase( strVarName ) ) {
                        strOurAnswer = variables[ i ].strVarValue;
                        break;
                    }
                }
                
                // Individually graded leaves earn a point per correct pair, so the score runs from
                // 0 up to the pair count that getMaxScore reports; otherwise the whole answer is
                // worth 0 or 1.
                if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                    int pairs = 1;
                    int commaIndex = strCorrectAnswer.indexOf( ',' );
                    while ( commaIndex != -1 ) {
                        pairs++;
                        commaIndex = strCorrectAnswer.indexOf( ',', commaIndex+1 );
                    }
                    
                    for ( int i = 0; i < pairs; i++ ) {
                        String strPair = GetMatchingPairString( i, strOurAnswer );
                        iOurScore += isCorrect( i, strPair );
                    }
                }
                else {
                    iOurScore = isCorrect();
                }
            }
        }
    }
    
    // returns the total number of questions seen
    public int createTextResults( int iNumQuestsSeen, boolean bInclAnswers, StringBuffer sbResults, boolean verbose ) {
        // Appends a plain-text report for each question leaf in tree order and returns the running
        // question number. Each block is a numbered header built from the bundle's Q text, the
        // question text, answer lines chosen by type and bInclAnswers, then a blank line; lines
        // end in CR LF.
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumQuestsSeen = arrChildren[ iIndex ].createTextResults( iNumQuestsSeen, bInclAnswers, sbResults, verbose );
        }
        else if ( iQuestType != UNKNOWN ) {
            // The counter is raised before printing, so numbering starts at the caller's value
            // plus one.
            iNumQuestsSeen++;
            WebTest.appendString( sbResults, webTestPageBundle.getString("Q")+iNumQuestsSeen + "\r\n", verbose );
            WebTest.appendString( sbResults, strQuestionText + "\r\n", verbose );
            // With answers included, a correct response prints under the bundle's YAC text alone,
            // while a wrong or empty one prints the student's line followed by the stored correct
            // answer under CA; YANA is used when nothing was answered.
            if ( iQuestType == TRUEFALSE || iQuestType == MULTCHOICE ) {
                if ( bInclAnswers ) {
                    if ( isCorrect() > 0 )
                        WebTest.appendString( sbResults, webTestPageBundle.getString("YAC")+strOurAnswer + "\r\n", verbose );
                    else {
                        if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                            WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                        else
                            WebTest.appendString( sbResults, webTestPageBundle.getString("YA")+strOurAnswer + "\r\n", verbose );
                        WebTest.appendString( sbResults, webTestPageBundle.getString("CA")+strCorrectAnswer + "\r\n", verbose );
                    }
                }
                else {
                    if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                        WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                    else
                        WebTest.appendString( sbResults, webTestPageBundle.getString("YA")+strOurAnswer + "\r\n", verbose );
                }
            }
            else if ( iQuestType == SHORTANSWER || iQuestType == ESSAY ) {
                // Short-answer and essay only echo the response, since isCorrect returns 0 for
                // them.
                if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                    WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                else
                    WebTest.appendString( sbResults, webTestPageBundle.getString("YA")+strOurAnswer + "\r\n", verbose );
            }
            else if ( iQuestType == FILLBLANK ) {
                if ( bInclAnswers ) {
                    if ( isCorrect() > 0 ) {
                        WebTest.appendString( sbResults, webTestPageBundle.getString("YAC")+strOurAnswer + "\r\n", verbose );
                    }
                    else {
                        // Only the first '|' alternative is shown as the correct answer, so
                        // color|colour displays color.
                        int iPipe = strCorrectAnswer.indexOf( '|' );
                        String sCorrectAnswer = ( iPipe >= 0 ) ? strCorrectAnswer.substring( 0, iPipe ) : strCorrectAnswer;
                        
                        if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                            WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                        else
                            WebTest.appendString( sbResults, webTestPageBundle.getString("YA")+strOurAnswer + "\r\n", verbose );
                        WebTest.appendString( sbResults, webTestPageBundle.getString("CA")+sCorrectAnswer + "\r\n", verbose );
                    }
                }
                else {
                    if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                        WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                    else
                        WebTest.appendString( sbResults, webTestPageBundle.getString("YA")+strOurAnswer + "\r\n", verbose );
                }

            }
            else if ( iQuestType == MATCHING || iQuestType == DRAGDROP ) {
                // The pair count is the comma count of the correct answer plus one, so 1-2,2-3,3-1
                // gives 3; it drives both the per-pair loops and the rebuilt answer list.
                int pairs = 1;
                int commaIndex = strCorrectAnswer.indexOf( ',' );
                while ( commaIndex != -1 ) {
                    pairs++;
                    commaIndex = strCorrectAnswer.indexOf( ',', commaIndex+1 );
                }
                
                if ( bInclAnswers ) {
                    // Individually graded items print one block per pair, each judged on its own
                    // with the two-argument isCorrect.
                    if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                        for ( int pair = 0; pair < pairs; pair++ ) {
                            String answer = GetMatchingPairString( pair, strOurAnswer );
                            if ( isCorrect( pair, answer ) > 0 ) {
                                WebTest.appendString( sbResults, webTestPageBundle.getString("YAC")+answer + "\r\n", verbose );
                            }
                            else {
                                if ( answer == null || answer.length() == 0 )
                                    WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                                else
                                    WebTest.appendString( sbResults, webTestPageBundle.getString("YA")+answer + "\r\n", verbose );
                                String correctAnswer = GetMatchingPairString( pair, strCorrectAnswer );
                                WebTest.appendString( sbResults, webTestPageBundle.getString("CA")+correctAnswer + "\r\n", verbose );
                            }
                            
                            // Between pairs the counter rises and a fresh header repeats the
                            // question text, so a three-pair item entered with a count of 4 prints
                            // Q5, Q6 and Q7 and returns 7, in step with the per-pair counts of
                            // getNumMCQuestions.
                            if ( pair < ( pairs - 1 ) ) {
                                iNumQuestsSeen++;
                                WebTest.appendString( sbResults, "\r\n", verbose );
                                WebTest.appendString( sbResults, webTestPageBundle.getString("Q")+iNumQuestsSeen + "\r\n", verbose );
                                WebTest.appendString( sbResults, strQuestionText + "\r\n", verbose );
                            }
                        }
                    }
                    else {
                        if ( isCorrect() > 0 ) {
                            WebTest.appendString( sbResults, webTestPageBundle.getString("YAC")+strOurAnswer + "\r\n", verbose );
                        }
                        else {
                            if ( strOurAnswer == null || strOurAnswer.length() == 0 ) {
                                WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                            }
                            else {
                                // The student's answer is rebuilt pair by pair in number order,
                                // with the NA text for pairs not given, so an answer of 2-1 on a
                                // two-pair item prints as NA,2-1.
                                WebTest.appendString( sbResults, webTestPageBundle.getString("YA"), verbose );
                                for ( int pair = 0; pair < pairs; pair++ ) {
                                    String answer = GetMatchingPairString( pair, strOurAnswer );
                                    if ( answer == null || answer.length() == 0 )
                                        WebTest.appendString( sbResults, webTestPageBundle.getString("NA"), verbose );
                                    else
                                        WebTest.appendString( sbResults, answer, verbose );
                                    if ( pair < ( pairs - 1 ) )
                                        WebTest.appendString( sbResults, ",", verbose );
                                }
                                WebTest.appendString( sbResults, "\r\n", verbose );
                            }
                            WebTest.appendString( sbResults, webTestPageBundle.getString("CA")+strCorrectAnswer + "\r\n", verbose );
                        }
                    }
                }
                else {
                    if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                        for ( int pair = 0; pair < pairs; pair++ ) {
                            String answer = GetMatchingPairString( pair, strOurAnswer );
                            if ( answer == null || answer.length() == 0 )
                                WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                            else
                                WebTest.appendString( sbResults, webTestPageBundle.getString("YA")+answer + "\r\n", verbose );
                            
                            if ( pair < ( pairs - 1 ) ) {
                                iNumQuestsSeen++;
                                WebTest.appendString( sbResults, "\r\n", verbose );
                                WebTest.appendString( sbResults, webTestPageBundle.getString("Q")+iNumQuestsSeen + "\r\n", verbose );
                                WebTest.appendString( sbResults, strQuestionText + "\r\n", verbose );
                            }
                        }
                    }
                    else {
                        if ( strOurAnswer == null || strOurAnswer.length() == 0 ) {
                            WebTest.appendString( sbResults, webTestPageBundle.getString("YANA"), verbose );
                        }
                        else {
                            WebTest.appendString( sbResults, webTestPageBundle.getString("YA"), verbose );
                            for ( int pair = 0; pair < pairs; pair++ ) {
                                String answer = GetMatchingPairString( pair, strOurAnswer );
                                if ( answer == null || answer.length() == 0 )
                                    WebTest.appendString( sbResults, webTestPageBundle.getString("NA"), verbose );
                                else
                                    WebTest.appendString( sbResults, answer, verbose );
                                if ( pair < ( pairs - 1 ) )
                                    WebTest.appendString( sbResults, ",", verbose );
                            }
                            WebTest.appendString( sbResults, "\r\n", verbose );
                        }
                        WebTest.appendString( sbResults, webTestPageBundle.getString("CA")+strCorrectAnswer + "\r\n", verbose );
                    }
                }
            }
            WebTest.appendString( sbResults, "\r\n", verbose );
        }
        return iNumQuestsSeen;
    }
    
    // returns the total number of questions seen
    public int createXMLResults( int iNumQuestsSeen, boolean bInclAnswers, StringBuffer sbResults, boolean verbose ) {
        // Emits one question element per leaf, or per pair for individually graded matching or
        // drag-and-drop, with number, escaped text, id, optional section reference, type name and
        // answers, and returns the running question number just as createTextResults does.
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumQuestsSeen = arrChildren[ iIndex ].createXMLResults( iNumQuestsSeen, bInclAnswers, sbResults, verbose );
        }
        else if ( iQuestType != UNKNOWN ) {
            iNumQuestsSeen++;
            
            WebTest.appendString( sbResults, "\t<question>\r\n", verbose );
            
            WebTest.appendString( sbResults, "\t\t<questionnumber>"+iNumQuestsSeen+"</questionnumber>\r\n", verbose );
            String formattedQuestionText = WebTest.formatXMLString( strQuestionText );
            WebTest.appendString( sbResults, "\t\t<questiontext>"+formattedQuestionText+"</questiontext>\r\n", verbose );
            
            WebTest.appendString( sbResults, "\t\t<id>"+iQuestId+"</id>\r\n", verbose );
            
            // Section ids of 0 or below produce no sectionref element.
            if ( iSectionId > 0 ) {
                WebTest.appendString( sbResults, "\t\t<sectionref>"+iSectionId+"</sectionref>\r\n", verbose );
            }
            
            if ( iQuestType == TRUEFALSE || iQuestType == MULTCHOICE ) {
                if ( iQuestType == TRUEFALSE )
                    WebTest.appendString( sbResults, "\t\t<questiontype>TRUEFALSE</questiontype>\r\n", verbose );
                else
                    WebTest.appendString( sbResults, "\t\t<questiontype>MULTIPLECHOICE</questiontype>\r\n", verbose );
                if ( bInclAnswers ) {
                    String formattedCorrectAnswer = WebTest.formatXMLString( strCorrectAnswer );
                    WebTest.appendString( sbResults, "\t\t<correctanswer>"+formattedCorrectAnswer+"</correctanswer>\r\n", verbose );
                }
                  
                WebTest.appendString( sbResults, "\t\t<answer>", verbose );
                String formattedAnswer;
                // An empty or missing answer becomes the bundle's NA text, inserted as is without
                // formatXMLString.
                if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                    formattedAnswer = webTestPageBundle.getString("NA");
                else
                    formattedAnswer = WebTest.formatXMLString( strOurAnswer );
                
                WebTest.appendString( sbResults, formattedAnswer, verbose );
                WebTest.appendString( sbResults, "</answer>\r\n", verbose );
            }
            else if ( iQuestType == SHORTANSWER || iQuestType == ESSAY ) {
                if ( iQuestType == SHORTANSWER )
                    WebTest.appendString( sbResults, "\t\t<questiontype>SHORTANSWER</questiontype>\r\n", verbose );
                else
                    WebTest.appendString( sbResults, "\t\t<questiontype>ESSAY</questiontype>\r\n", verbose );
                  
                WebTest.appendString( sbResults, "\t\t<answer>", verbose );
                String formattedAnswer;
                if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                    formattedAnswer = webTestPageBundle.getString("NA");
                else
                    formattedAnswer = WebTest.formatXMLString( strOurAnswer );
                WebTest.appendString( sbResults, formattedAnswer, verbose );
                WebTest.appendString( sbResults, "</answer>\r\n", verbose );
            }
            else if ( iQuestType == FILLBLANK ) {
                WebTest.appendString( sbResults, "\t\t<questiontype>FILLBLANK</questiontype>\r\n", verbose );
                
                if ( bInclAnswers ) {
                    // Only the first '|' alternative is reported as the correct answer.
                    int iPipe = strCorrectAnswer.indexOf( '|' );
                    String sCorrectAnswer = ( iPipe >= 0 ) ? strCorrectAnswer.substring( 0, iPipe ) : strCorrectAnswer;
                    
                    WebTest.appendString( sbResults, "\t\t<correctanswer>", verbose );
                    WebTest.appendString( sbResults, WebTest.formatXMLString( sCorrectAnswer ), verbose );
                    WebTest.appendString( sbResults, "</correctanswer>\r\n", verbose );
                }
                
                WebTest.appendString( sbResults, "\t\t<answer>", verbose );
                String formattedAnswer;
                if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                    formattedAnswer = webTestPageBundle.getString("NA");
                else
                    formattedAnswer = WebTest.formatXMLString( strOurAnswer );
                WebTest.appendString( sbResults, formattedAnswer, verbose );
                WebTest.appendString( sbResults, "</answer>\r\n", verbose );
            }
            else if ( iQuestType == MATCHING || iQuestType == DRAGDROP ) {
                int pairs = 1;
                int commaIndex = strCorrectAnswer.indexOf( ',' );
                while ( commaIndex != -1 ) {
                    pairs++;
                    commaIndex = strCorrectAnswer.indexOf( ',', commaIndex+1 );
                }
                
                // Individually graded items emit the type, the optional correct pair and the
                // student pair once per pair, with each pair taken from GetMatchingPairString.
                if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                    for ( int pair = 0; pair < pairs; pair++ ) {
                        String correctAnswer = GetMatchingPairString( pair, strCorrectAnswer );
                        
                        if ( iQuestType == MATCHING )
                            WebTest.appendString( sbResults, "\t\t<questiontype>MATCHING</questiontype>\r\n", verbose );
                        else
                            WebTest.appendString( sbResults, "\t\t<questiontype>DRAGDROP</questiontype>\r\n", verbose );

                        if ( bInclAnswers )
                            WebTest.appendString( sbResults, "\t\t<correctanswer>"+correctAnswer+"</correctanswer>\r\n", verbose );
                        
                        WebTest.appendString( sbResults, "\t\t<answer>", verbose );
                        String answer = GetMatchingPairString( pair, strOurAnswer );
                        if ( answer == null || answer.length() == 0 )
                            WebTest.appendString( sbResults, webTestPageBundle.getString("NA"), verbose );
                        else
                            WebTest.appendString( sbResults, answer, verbose );
                        WebTest.appendString( sbResults, "</answer>\r\n", verbose );
                        
                        // Between pairs the current question element is closed and the next is
                        // opened with a raised number and the same text, id and section; the final
                        // pair is closed by the common closing tag after this branch.
                        if ( pair < ( pairs - 1 ) ) {
                            iNumQuestsSeen++;
                            WebTest.appendString( sbResults, "\t</question>\r\n", verbose );
                            WebTest.appendString( sbResults, "\t<question>\r\n", verbose );
                            WebTest.appendString( sbResults, "\t\t<questionnumber>"+iNumQuestsSeen+"</questionnumber>\r\n", verbose );
                            WebTest.appendString( sbResults, "\t\t<questiontext>"+formattedQuestionText+"</questiontext>\r\n", verbose );
                            WebTest.appendString( sbResults, "\t\t<id>"+iQuestId+"</id>\r\n", verbose );
                            if ( iSectionId > 0 ) {
                                WebTest.appendString( sbResults, "\t\t<sectionref>"+iSectionId+"</sectionref>\r\n", verbose );
                            }
                        }
                    }
                }
                else {
                    if ( iQuestType == MATCHING )
                        WebTest.appendString( sbResults, "\t\t<questiontype>MATCHING</questiontype>\r\n", verbose );
                    else
                        WebTest.appendString( sbResults, "\t\t<questiontype>DRAGDROP</questiontype>\r\n", verbose );
                    
                    if ( bInclAnswers ) {
                        String formattedCorrectAnswer = WebTest.formatXMLString( strCorrectAnswer );
                        WebTest.appendString( sbResults, "\t\t<correctanswer>"+formattedCorrectAnswer+"</correctanswer>\r\n", verbose );
                    }
                    
                    WebTest.appendString( sbResults, "\t\t<answer>", verbose );
                    for ( int pair = 0; pair < pairs; pair++ ) {
                        String answer = GetMatchingPairString( pair, strOurAnswer );
                        if ( answer == null || answer.length() == 0 )
                            WebTest.appendString( sbResults, webTestPageBundle.getString("NA"), verbose );
                        else
                            WebTest.appendString( sbResults, answer, verbose );
                        if ( pair < ( pairs - 1 ) )
                            WebTest.appendString( sbResults, ",", verbose );
                    }
                    WebTest.appendString( sbResults, "</answer>\r\n", verbose );
                }
            }

            // Closes the last open question element for every type, including the final pair of a
            // split item.
            WebTest.appendString( sbResults, "\t</question>\r\n", verbose );
            WebTest.appendString( sbResults, "\r\n", verbose );
        }
        return iNumQuestsSeen;
    }
    
    // Traverse our tree, and if it's a question, put it into the properties file.
    public int createCGIResults( int iNumQuestsSeen, Properties props, boolean verbose ) {
        // Stores each question leaf into props under keys suffixed with its number, so question 3
        // uses Question3, Answer3, CorrectAnswer3, QuestionType3, QuestionID3 and Section3, and
        // returns the running number. The type is written as its numeric code. Reusing props with
        // numbering that restarts makes later puts replace earlier values under the same keys.
        String questionKey = "";
        String answerKey = "";
        String correctKey = "";
        String typeKey = "";
        String idKey = "";
        String sectionKey = "";
        
        if ( iNumChildren > 0 ) {
            for ( int iIndex = 0; iIndex < iNumChildren; iIndex++ )
                iNumQuestsSeen = arrChildren[ iIndex ].createCGIResults( iNumQuestsSeen, props, verbose );
        }
        else if ( iQuestType != UNKNOWN ) {
            iNumQuestsSeen++;
            String qNum = String.valueOf( iNumQuestsSeen );
            questionKey = "Question" + qNum;
            answerKey = "Answer" + qNum;
            correctKey = "CorrectAnswer" + qNum;
            typeKey = "QuestionType" + qNum;
            idKey = "QuestionID" + qNum;
            sectionKey = "Section" + qNum;
            props.put( questionKey, strQuestionText );
            props.put( typeKey, String.valueOf( iQuestType ) );
            props.put( idKey, String.valueOf( iQuestId ) );
            if ( iSectionId > 0 ) {
                props.put( sectionKey, String.valueOf( iSectionId ) );
            }
            
            if ( iQuestType == TRUEFALSE || iQuestType == MULTCHOICE ) {
                String answer;
                if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                    answer = webTestPageBundle.getString("NA");
                else
                    answer = strOurAnswer;
                    
                props.put( answerKey, answer );
                props.put( correctKey, strCorrectAnswer );
            }
            else if ( iQuestType == SHORTANSWER || iQuestType == ESSAY ) {
                String answer;
                if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                    answer = webTestPageBundle.getString("NA");
                else
                    answer = strOurAnswer;
                props.put( answerKey, answer );
            }
            else if ( iQuestType == FILLBLANK ) {
                String answer;
                if ( strOurAnswer == null || strOurAnswer.length() == 0 )
                    answer = webTestPageBundle.getString("NA");
                else
                    answer = strOurAnswer;
                props.put( answerKey, answer );
                
                // Only the first '|' alternative is stored as CorrectAnswer.
                int iPipe = strCorrectAnswer.indexOf( '|' );
                String sCorrectAnswer = ( iPipe >= 0 ) ? strCorrectAnswer.substring( 0, iPipe ) : strCorrectAnswer;
                props.put( correctKey, sCorrectAnswer );
            }
            else if ( iQuestType == MATCHING || iQuestType == DRAGDROP ) {
                int pairs = 1;
                int commaIndex = strCorrectAnswer.indexOf( ',' );
                while ( commaIndex != -1 ) {
                    pairs++;
                    commaIndex = strCorrectAnswer.indexOf( ',', commaIndex+1 );
                }
                
                // Per-pair items write the answer and correct pair under the current keys, then
                // advance the number and write the question, type, id and section keys for the
                // next pair, so the returned number is that of the last pair written.
                if ( ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                    for ( int pair = 0; pair < pairs; pair++ ) {
                        String answer;
                        String pairAnswer = GetMatchingPairString( pair, strOurAnswer );
                        if ( pairAnswer == null || pairAnswer.length() == 0 )
                            answer = webTestPageBundle.getString("NA");
                        else
                            answer = pairAnswer;
                        props.put( answerKey, answer );
                        props.put( correctKey, GetMatchingPairString( pair, strCorrectAnswer ) );
                        
                        if ( pair < ( pairs - 1 ) ) {
                            iNumQuestsSeen++;
                            String nextQNum = String.valueOf( iNumQuestsSeen );
                            questionKey = "Question" + nextQNum;
                            answerKey = "Answer" + nextQNum;
                            correctKey = "CorrectAnswer" + nextQNum;
                            typeKey = "QuestionType" + nextQNum;
                            idKey = "QuestionID" + nextQNum;
                            sectionKey = "Section" + nextQNum;
                            props.put( questionKey, strQuestionText );
                            props.put( typeKey, String.valueOf( iQuestType ) );
                            props.put( idKey, String.valueOf( iQuestId ) );
                            if ( iSectionId > 0 ) {
                                props.put( sectionKey, String.valueOf( iSectionId ) );
                            }
                        }
                    }
                }
                else {
                    // Otherwise the whole list is rebuilt pair by pair with NA for gaps, so 2-1 on
                    // a two-pair item becomes NA,2-1, while the correct answer is stored
                    // unchanged.
                    String answer = "";
                    if ( strOurAnswer == null || strOurAnswer.length() == 0 ) {
                        answer = webTestPageBundle.getString("NA");
                    }
                    else {
                        for ( int pair = 0; pair < pairs; pair++ ) {
                            String pairAnswer = GetMatchingPairString( pair, strOurAnswer );
                            if ( pairAnswer == null || pairAnswer.length() == 0 )
                                answer += webTestPageBundle.getString("NA");
                            else
                                answer += pairAnswer;
                            if ( pair < ( pairs - 1 ) )
                                answer += ",";
                        }
                    }
                    props.put( answerKey, answer );
                    props.put( correctKey, strCorrectAnswer );
                }
            }
        }
        return iNumQuestsSeen;
    }
        
    /**
     * Starts timing only for a node whose single child is a question record and reports whether it
     * did; any other node gets lStartTime 0, which stops setInteraction from accumulating.
     */
    public boolean startInteractions()
    {
        if ( iNumChildren == 1 && arrChildren[ 0 ].iPageType == QUESTION_TYPE )
        {
            lStartTime = new java.util.Date().getTime();
            return true;
        }
        
        lStartTime = 0;
        return false;
    }

    /**
     * Adds the time since the last mark to lElapsedTime when the sole child question's variable
     * name matches, ignoring case, then moves the mark to now, so repeated calls sum the
     * intervals. Example: a start at 1000 ms and calls at 4000 and 9000 leave lElapsedTime at
     * 8000. The time of the latest call is kept in dateInteraction for handleInteractions.
     */
    public void setInteraction( String questionName )
    {
        if ( lStartTime > 0 && iNumChildren == 1 && arrChildren[ 0 ].iPageType == QUESTION_TYPE )
        {
            if ( arrChildren[ 0 ].strVarName.equalsIgnoreCase( questionName ) )
            {
                dateInteraction = new java.util.Date();
                long lTime = dateInteraction.getTime();
                long duration = lTime - lStartTime;
                lElapsedTime += duration;
                lStartTime = lTime;
            }
        }
    }

    /**
     * Appends one interaction record per question leaf, or per pair of an individually graded
     * matching or drag-and-drop item. scormVersion 0 writes CSV rows, with a header when sbResults
     * is empty; a positive version writes putSCORMInteractions call text, and versions of 2004 and
     * above switch to dash dates, lower-case true/false, [.] and [,] separators and the word
     * incorrect. Parent nodes pass their own timing to children and ignore the durationParm and
     * dateInteractionParm they received.
     */
    public void handleInteractions(
        StringBuffer sbResults,
        String courseID,
        String studentID,
        String lessonID,
        // millisecs
        long durationParm,
        java.util.Date dateInteractionParm,
        int scormVersion,
        boolean includeText,
        boolean verbose
    )
    { 
        if ( iNumChildren > 0 ) {
            for ( int index = 0; index < iNumChildren; index++ ) {
                arrChildren[ index ].handleInteractions( sbResults, courseID, studentID, lessonID, lElapsedTime, dateInteraction, scormVersion, includeText, verbose );
                // Elapsed time is cleared after the first child, so only that child reports the
                // accumulated time and later siblings get 0.
                lElapsedTime = 0;
            }
        }
        else if ( iQuestType != UNKNOWN ) {
            String interactionType = "";
            String correctResponse = "";
            String studentResponse = "";
            String answerState;
            String interactionID;
            String objectiveID;
            String interactionWeight;
            String interactionTime;
            String interactionText;
            String interactionLatency;
            String interactionDate;
            int numPairs = 1;
            boolean onePageMatching = false;
            java.util.Date now = new java.util.Date();
            
            // Individually graded matching or drag-and-drop items become one record per pair, and
            // the latency is split evenly by integer division, so 90000 ms across 3 pairs gives
            // 30000 ms, shown as 00:00:30.
            if ( ( iQuestType == MATCHING || iQuestType == DRAGDROP ) &&
                ( iQuestFlags & QUESTION_GRADE_INDIVIDUALLY ) != 0 ) {
                onePageMatching = true;
                int iCommaIndex = strCorrectAnswer.indexOf( ',' );
                while ( iCommaIndex != -1 ) {
                    numPairs++;
                    iCommaIndex = strCorrectAnswer.indexOf( ',', iCommaIndex+1 );
                }
                durationParm /= numPairs;
            }
            // Interaction ids start from the page name with spaces and both quote characters
            // turned into underscores, since the id is written inside quotes; a page named Unit 1
            // with question id 7 yields Unit_1_7, and pair 2 of a split item yields Unit_1_7-2.
            String prefix = strPageName + "_";
            prefix = prefix.replace( ' ', '_' );
            prefix = prefix.replace( '\'', '_' );
            prefix = prefix.replace( '"', '_' );
            
            for ( int pair = 0; pair < numPairs; pair++ ) {
                interactionID = prefix;
                objectiveID = "";
                interactionWeight = "";
                // interactionCorrect is cleared only for short-answer and essay, which are then
                // reported as neutral.
                boolean interactionCorrect = true;
                switch ( iQuestType ) {
                    case TRUEFALSE:
                        interactionType = "true-false";
                        // Versions 2004 and above lower-case both responses, and a null student
                        // answer stays null.
                        if ( scormVersion >= 2004 )
                        {
                            correctResponse = strCorrectAnswer.toLowerCase();
                            studentResponse = ( strOurAnswer != null ) ? strOurAnswer.toLowerCase() : null;
                        }
                        else
                        {
                            correctResponse = strCorrectAnswer;
                            studentResponse = strOurAnswer;
                        }
                        interactionID += Integer.toString( iQuestId );
                        break;
                    case MULTCHOICE:
                        interactionType = "choice";
                        // Multiple-choice responses list choice letters rather than choice text,
                        // wrapped in braces only when several answers are allowed and scormVersion
                        // is 0.
                        if ( ( iQuestFlags & QUESTION_ALLOW_MULTIPLE ) != 0 && scormVersion == 0 )
                        {
                            correctResponse = "{";
                            studentResponse = "{";
                        }
                        else
                            correctResponse = studentResponse = "";
                        
                        int numChoices = 1;
                        int pipeIndex = strChoices.indexOf( '|' );
                        while ( pipeIndex != -1 ) {
                            numChoices++;
                            pipeIndex = strChoices.indexOf( '|', pipeIndex+1 );
                        }
                        
                        // Each choice, the correct answer and the student answer are wrapped in
                        // commas so indexOf matches whole entries only. Worked case: choices
                        // red|green|blue, correct answer green and answer red,blue give
                        // correctResponse B and studentResponse A,C, or {B} and {A,C} when the
                        // multiple flag is set and scormVersion is 0.
                        String ourAnswers = ","+strOurAnswer+",";
                        String correctAnswers = ","+strCorrectAnswer+",";
                        int firstChar = 0;
                        for ( int choice = 0; choice < numChoices; choice++ )
                        {
                            String thisChoice;
                            int nextChar = strChoices.indexOf( '|', firstChar );
                            if ( nextChar >= 0 )
                                thisChoice = ","+strChoices.substring( firstChar, nextChar )+",";
                            else
                                thisChoice = ","+strChoices.substring( firstChar )+",";
                            if ( correctAnswers.indexOf( thisChoice ) >= 0 )
                            {
                                if ( correctResponse.length() > 0 )
                                    correctResponse += ",";
                                correctResponse += (char)('A' + choice);
                            }
                            if ( ourAnswers.indexOf( thisChoice ) >= 0 )
                            {
                                if ( studentResponse.length() > 0 )
                                    studentResponse += ",";
                                studentResponse += (char)('A' + choice);
                            }
                            // When no further pipe is found, nextChar is -1 and firstChar becomes
                            // 0, but that happens only on the last choice, so the loop ends before
                            // firstChar is used again.
                            firstChar = nextChar + 1;
                        }
                        
                        if ( ( iQuestFlags & QUESTION_ALLOW_MULTIPLE ) != 0 && scormVersion == 0 )
                        {
                            correctResponse += "}";
                            studentResponse += "}";
                        }
                        interactionID += Integer.toString( iQuestId );
                        break;
                    case SHORTANSWER:
                    case ESSAY:
                        // Short-answer and essay send the text n/a as the correct response
                        // together with the raw answer.
                        interactionType = "fill-in";
                        correctResponse = "n/a";
                        studentResponse = strOurAnswer;
                        interactionID += Integer.toString( iQuestId );
                        interactionCorrect = false;
                        break;
                    case FILLBLANK:
                        interactionType = "fill-in";
                        // Fill-in-blank reports only the first '|' alternative as correct.
                        int iPipe = strCorrectAnswer.indexOf( '|' );
                        if ( iPipe >= 0 )
                            correctResponse = strCorrectAnswer.substring( 0, iPipe );
                        else
                            correctResponse = strCorrectAnswer;
                        studentResponse = strOurAnswer;
                        interactionID += Integer.toString( iQuestId );
                        break;
                    case MATCHING:
                    case DRAGDROP:
                        interactionType = "matching";
                        studentResponse = "";
                        String studentAnswers = ","+strOurAnswer;
                        if ( onePageMatching )
                        {
                            // For a split item, pair p counted from 0 is reported against correct
                            // response p+1 with letter A+p, so the second pair gives 2.B, or 2[.]B
                            // for version 2004 and above.
                            char correctIndex = (char)('A' + pair);
                            String pairNum = Integer.toString( pair+1 );
                            if ( scormVersion >= 2004 )
                                correctResponse = pairNum+"[.]"+correctIndex;
                            else
                                correctResponse = pairNum+"."+correctIndex;
                            
                            String pairString = ","+Integer.toString( pair+1 )+"-";
                            int pairIndex = studentAnswers.indexOf( pairString );
                            // When the student list has no entry for this pair, version 2004 and
                            // above reports 0[.]0 and older versions leave the response empty.
                            if ( pairIndex >= 0 )
                            {
                                String pairAnswer = studentAnswers.substring( pairIndex+pairString.length() );
                                int index1 = pairAnswer.indexOf( "," );
                                if ( index1 >= 0 )
                                    pairAnswer = pairAnswer.substring( 0, index1 );
                                // The student's target number becomes a letter by offsetting from
                                // the character before A, so 1 maps to A and 3 to C, and an answer
                                // 2-3 for pair 2 gives 2.C; a target that is not a number makes
                                // Integer.parseInt throw NumberFormatException.
                                char studentIndex = (char)('@'+Integer.parseInt( pairAnswer ));
                                pairNum = Integer.toString( pair+1 );
                                if ( scormVersion >= 2004 )
                                    studentResponse = pairNum+"[.]"+studentIndex;
                                else
                                    studentResponse = pairNum+"."+studentIndex;
                            }
                            else if ( scormVersion >= 2004 )
                                studentResponse = "0[.]0";
                            interactionID += Integer.toString( iQuestId );
                            interactionID += "-"+Integer.toString( pair+1 );
                        }
                        else
                        {
                            // A whole matching item lists every pair implied by the choice count,
                            // with correct pairs on the diagonal 1.A, 2.B and so on; with three
                            // choices and scormVersion 0 this gives {1.A,2.B,3.C}, and version
                            // 2004 gives 1[.]A[,]2[.]B[,]3[.]C.
                            interactionID += Integer.toString( iQuestId );
                            if ( scormVersion > 0 )
                                correctResponse = "";
                            else
                                correctResponse = "{";
                            
                            int numChoicePairs = 1;
                            int pipeIndex2 = strChoices.indexOf( '|' );
                            while ( pipeIndex2 != -1 ) {
                                numChoicePairs++;
                                pipeIndex2 = strChoices.indexOf( '|', pipeIndex2+1  );
                            }
                            int numPairsFound = 0;
                            for ( int choice = 0; choice < numChoicePairs; choice++ )
                            {
                                if ( choice > 0 )
                                {
                                    if ( scormVersion >= 2004 )
                                    {
                                        correctResponse += "[,]";
                                    }
                                    else
                                    {
                                        correctResponse += ",";
                                    }
                                }
                                char correctIndex = (char)('A' + choice);
                                String pairNum = Integer.toString( choice+1 );
                                if ( scormVersion >= 2004 )
                                    correctResponse += pairNum+"[.]"+correctIndex;
                                else
                                    correctResponse += pairNum+"."+correctIndex;
                                // Each pair is looked up in the student's list by its number, so
                                // an answer of 1-2,2-1,3-3 gives 1.B, 2.A and 3.C, and
                                // studentResponse becomes {1.B,2.A,3.C} for version 0.
                                String pairString = ","+Integer.toString( choice+1 )+"-";
                                int pairIndex = studentAnswers.indexOf( pairString );
                                String thisPair;
                                if ( pairIndex >= 0 )
                                {
                                    String pairAnswer = studentAnswers.substring( pairIndex+pairString.length() );
                                    int index1 = pairAnswer.indexOf( "," );
                                    if ( index1 >= 0 )
                                        pairAnswer = pairAnswer.substring( 0, index1 );
                                    char studentIndex = (char)('@'+Integer.parseInt( pairAnswer ));
                                    pairNum = String.valueOf( choice+1 );
                                    if ( scormVersion >= 2004 )
                                        thisPair = pairNum+"[.]"+studentIndex;
                                    else
                                        thisPair = pairNum+"."+studentIndex;
                                }
                                else if ( scormVersion >= 2004 )
                                    thisPair = "0[.]0";
                                else
                                    thisPair = "";
                                
                                // numPairsFound counts loop passes, so the opening brace or empty
                                // start is written on the first pair and a separator before each
                                // later one.
                                if ( numPairsFound == 0 ) {
                                    if ( scormVersion == 0 )
                                        studentResponse = "{";
                                    else
                                        studentResponse = "";
                                }
                                else if ( scormVersion >= 2004 )
                                    studentResponse += "[,]";
                                else
                                    studentResponse += ",";
                                studentResponse += thisPair;
                                numPairsFound++;
                            }
                            // Version 0 closes both brace lists; the student list is closed only
                            // when a first pair opened it.
                            if ( scormVersion == 0 )
                            {
                                correctResponse += "}";
                                if ( numPairsFound > 0 )
                                    studentResponse += "}";
                            }
                        }
                        break;
                    default:
                        interactionType = "";
                        correctResponse = "";
                        studentResponse = "";
                        break;
                }
        
                // A split item judges only this pair, and a whole item uses the full-answer
                // isCorrect; versions below 2004 use the word wrong for a miss.
                if ( interactionCorrect )
                {
                    int iIsCorrect;
                    if ( onePageMatching )
                        iIsCorrect = isCorrect( pair, GetMatchingPairString( pair, strOurAnswer ) );
                    else
                        iIsCorrect = isCorrect();

                    if ( iIsCorrect != 0 )
                        answerState = "correct";
                    else if ( scormVersion >= 2004 )
                        answerState = "incorrect";
                    else
                        answerState = "wrong";
                }
                else
                    answerState = "neutral";

                // With an interaction date supplied, date and time come from it, otherwise from
                // the current clock; version 2004 and above joins the dash date and the time with
                // a T between them.
                if ( dateInteractionParm != null )
                {
                    if ( scormVersion >= 2004 )
                        interactionTime = date2004Formatter.format( dateInteractionParm )+"T"+timeFormatter.format( dateInteractionParm );
                    else
                        interactionTime = timeFormatter.format( dateInteractionParm );
                    interactionDate = dateFormatter.format( dateInteractionParm );
                }
                else
                {
                    interactionDate = dateFormatter.format( now );
                    if ( scormVersion >= 2004 )
                        interactionTime = date2004Formatter.format( now )+"T"+timeFormatter.format( now );
                    else
                        interactionTime = timeFormatter.format( now );
                }
                // Latency is reported only when a date was supplied, and durationParm is shown as
                // a clock-style time, so 65000 ms gives 00:01:05.
                if ( dateInteractionParm == null )
                    interactionLatency = "";
                else
                {
                    Time latencyTime = new Time( lZeroTime + durationParm );
                    interactionLatency = timeFormatter.format( latencyTime );
                }
                
                // Correct responses are URL-encoded except for version 2004 and above matching or
                // drag-and-drop, whose [.] and [,] separators stay literal, and are then capped at
                // 255 characters.
                if ( correctResponse != null && correctResponse.length() > 0 )
                {
    System.out.println( correctResponse );
                    if ( scormVersion >= 2004 && ( iQuestType == MATCHING || iQuestType == DRAGDROP ) )
                        System.out.println( "Caught" );
                    else
                        correctResponse = java.net.URLEncoder.encode( correctResponse );
                    if ( correctResponse.length() > 255 )
                    {
                        // The cut avoids splitting a three-character %XX escape: a % at index 253
                        // or 254 would lose hex digits at a cut of 255, so the string is cut just
                        // before it, leaving 253 or 254 characters.
                        if ( correctResponse.charAt( 253 ) == '%' )
                            correctResponse = correctResponse.substring( 0, 253 );
                        else if ( correctResponse.charAt( 254 ) == '%' )
                            correctResponse = correctResponse.substring( 0, 254 );
                        else
                            correctResponse = correctResponse.substring( 0, 255 );
                    }
                }
                if ( studentResponse != null && studentResponse.length() > 0 )
                {
                    // Student responses follow the same encoding rule and the same 255-character
                    // cap.
                    if ( scormVersion < 2004 || ( iQuestType != MATCHING && iQuestType != DRAGDROP ) )
                        studentResponse = java.net.URLEncoder.encode( studentResponse );
                    if ( studentResponse.length() > 255 )
                    {
                        if ( studentResponse.charAt( 253 ) == '%' )
                            studentResponse = studentResponse.substring( 0, 253 );
                        else if ( studentResponse.charAt( 254 ) == '%' )
                            studentResponse = studentResponse.substring( 0, 254 );
                        else
                            studentResponse = studentResponse.substring( 0, 255 );
                    }
                }
                // Question text is encoded in full, with no length cap, and is written only when
                // includeText is set.
                interactionText = strQuestionText;
                if ( interactionText != null && interactionText.length() > 0 )
                    interactionText = java.net.URLEncoder.encode( interactionText );

                // Positive versions emit call text with single-quoted arguments and null for an
                // empty student response or latency; the fixed null arguments keep the positional
                // order of the call.
                if ( scormVersion > 0 )
                {
                    sbResults.append( "putSCORMInteractions( " );
                    sbResults.append( "'"+interactionID );
                    sbResults.append( "',null" );
                    sbResults.append( ",'"+interactionTime );
                    sbResults.append( "','"+interactionType );
                    sbResults.append( "','"+correctResponse );
                    sbResults.append( "',null" );
                    if ( studentResponse != null && studentResponse.length() > 0 )
                    {
                        sbResults.append( ",'"+studentResponse );
                        sbResults.append( "'" );
                    }
                    else
                        sbResults.append( ",null" );
                    sbResults.append( ",'"+answerState );
                    if ( interactionLatency.length() > 0 )
                    {
                        sbResults.append( "','"+interactionLatency );
                        sbResults.append( "'" );
                    }
                    else
                        sbResults.append( "',null" );
                    if ( includeText )
                        sbResults.append( ",'"+interactionText+"'); " );
                    else
                        sbResults.append( ",null); " );
                }
                else
                {
                    // The CSV header is written only into an empty buffer, so a caller collecting
                    // several trees into one buffer gets a single header; every field is wrapped
                    // in double quotes.
                    if ( sbResults.length() == 0 )
                    {
                        sbResults.append( "\"course_id\",\"student_id\",\"lesson_id\",\"date\",\"time\",\"interaction_id\",\"objective_id\",\"type_interaction\",\"correct_response\",\"student_response\",\"result\",\"weighting\",\"latency\"" );
                        if ( includeText )
                            sbResults.append( ",\"text\"" );
                        sbResults.append( "\n" );
                    }
                    sbResults.append( "\""+courseID+"\"," );
                    sbResults.append( "\""+studentID+"\"," );
                    sbResults.append( "\""+lessonID+"\"," );
                    sbResults.append( "\""+interactionDate+"\"," );
                    sbResults.append( "\""+interactionTime+"\"," );
                    sbResults.append( "\""+interactionID+"\"," );
                    sbResults.append( "\""+objectiveID+"\"," );
                    sbResults.append( "\""+interactionType+"\"," );
                    sbResults.append( "\""+correctResponse+"\"," );
                    sbResults.append( "\""+studentResponse+"\"," );
                    sbResults.append( "\""+answerState+"\"," );
                    sbResults.append( "\""+interactionWeight+"\"," );
                    sbResults.append( "\""+interactionLatency+"\"" );
                    if ( includeText )
                        sbResults.append( ",\""+interactionText+"\"" );
                    sbResults.append( "\n" );
                }
            }
        }
    }

    /**
     * Question type codes as read from question records; createCGIResults writes these numbers
     * directly as QuestionType values.
     */
    public static final int UNKNOWN = 0;
    public static final int TRUEFALSE = 1;
    public static final int MULTCHOICE = 2;
    public static final int SHORTANSWER = 3;
    public static final int ESSAY = 4;
    public static final int FILLBLANK = 5;
    public static final int MATCHING = 6;
    public static final int DRAGDROP = 7;
    
    //***These constants are for the record type
    public static final int PAGE_TYPE = 0x50414745;
    public static final int QUESTION_TYPE = 0x4F515354;
    public static final int TESTSECTION_TYPE = 0x54534543;
    
    //***These are the masks for the question flags 
    public static final int QUESTION_ALLOW_MULTIPLE = 0x00000001;
    public static final int QUESTION_SHOW_FEEDBACK = 0x00000002;
    /**
     * GRADE_INDIVIDUALLY makes matching and drag-and-drop questions score, count and report pair
     * by pair, and in getMaxScore it applies to any type; ALLOW_MULTIPLE only changes the brace
     * wrapping of multiple-choice interaction responses.
     */
    public static final int QUESTION_GRADE_INDIVIDUALLY = 0x00000004;
    public static final int QUESTION_PERSIST_ANSWER = 0x00000008;

    /**
     * Record tag of this node, compared with PAGE_TYPE, QUESTION_TYPE and TESTSECTION_TYPE.
     */
    int iPageType;
    /**
     * Number of child records read; 0 marks a leaf for every traversal, and arrChildren is
     * allocated only when this is positive.
     */
    int iNumChildren;
    /**
     * Stays -1 on nodes that were never read from a question record.
     */
    int iQuestId = -1;
    int iQuestType = UNKNOWN;
    int iQuestFlags;
    /**
     * Section id inherited from the nearest enclosing section record, or the value handed to the
     * top-level load; reports omit it when it is 0 or less.
     */
    int iSectionId = 0;
    int iSectionFlags;
    /**
     * Positive only on section records that sample pages; 0 keeps every child page.
     */
    int iNumberRandomPages;
    String strPageName;
    String strVarName;
    String strQuestionText;
    String strCorrectAnswer;
    String strChoices;

    /**
     * Child nodes in stream order; the traversal methods visit them in this order, which fixes
     * question numbering.
     */
    WebTestPage[] arrChildren;
    
    // used to conduct grading
    int iOurScore;
    /**
     * Set by gradeQuestions from the matching variable or by isQuestionCorrect; null means no
     * answer was found.
     */
    String strOurAnswer;

    // interaction tracking
    java.util.Date dateInteraction;
    // milliseconds
    long lStartTime;
    /**
     * Accumulated by setInteraction and passed to the first child by handleInteractions, which
     * then clears it.
     */
    long lElapsedTime;
    java.text.SimpleDateFormat dateFormatter;
    java.text.SimpleDateFormat timeFormatter;
    java.text.SimpleDateFormat date2004Formatter;
    /**
     * Filled by loadTestPage for question records, together with the three formatters above.
     */
    long lZeroTime;

    /**
     * Loaded once when the class initialises; getBundle throws MissingResourceException if no
     * WebTestPageBundle resource exists, which fails class initialisation. The report methods read
     * the keys Q, YAC, YANA, YA, CA and NA from it.
     */
    static java.util.ResourceBundle webTestPageBundle = java.util.ResourceBundle.getBundle("WebTestPageBundle");

    // Get matching pair
    protected String GetMatchingPairString( int desiredPairIndex, String strAnswer ) {
        // Returns the pair numbered desiredPairIndex + 1 from a comma-separated list such as
        // 1-2,2-3, or an empty string if it is absent. The list is wrapped in commas and searched
        // for ,N- so pair 1 cannot match inside 11-; index 1 on 1-2,2-3 searches ,2- in ,1-2,2-3,
        // and returns 2-3. A null list becomes the text null, which contains no pair, so the
        // result is empty.
        String answer = "";
        String findThis = ",";
        String strTemp = findThis + strAnswer + ',';
        String pairNum = findThis + Integer.toString(desiredPairIndex + 1);
        String searchStr = pairNum + "-";
        int start = strTemp.indexOf( searchStr );
        if (start < 0)
            answer = ""; // not found
        else {
            // start points at the leading comma, so the substring begins one character later and
            // ends at the next comma, which the appended trailing comma guarantees exists.
            answer = strTemp.substring(start + 1, strTemp.indexOf(",", start + 1));
        }
        return answer;
    }
}
