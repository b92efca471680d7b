import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;

/** <p><code>WebTest</code> represents a test consisting of one or more
  *    pages of questions.</p>
  * <p>The test file is loaded either as a resource or from a URL.
  *    <code>strTestName</code> provides a description of the test.
  *    <code>bLoaded</code> specifies whether the test pages have been loaded.
  *    <code>bShowScoreOnly</code> specifies whether the score should be
  *    shown but not the individual answers.  <code>bPromptForName</code>
  *    specifies whether the user should be prompted for his name when
  *    he submits his answers.
  *    <code>iFlags</code> contains a set of boolean flags. </p>
  * <p>The flags are: <br>
  *    <li> <code>TEST_PROMPTSUCCESS</code> specifies whether to
  *         tell the student the answers were submitted successfully.
  *    <li> <code>TEST_METHOD_GET</code> specifies whether to
  *         use the GET method and not POST when uploading results.
  * </p>
  * <p>The following results can be provided:
  *    <li> A score, which is a percent correct
  *    <li> Detailed results for each question
  * </p>
  * <p><code>iResultsAction</code> specifies which results action to take.
  *    It can have the following values:
  *    <li> <code>TEST_RESULTS_NONE</code> -- take no action
  *    <li> <code>TEST_RESULTS_EMAIL</code> -- e-mail the result to the teacher
  *    <li> <code>TEST_RESULTS_SUBMIT</code> -- submit the answers to the URL
  *         specified by <code>strResults</code>
  * </p>
  */
public class WebTest implements Cloneable 
{

  /** TEST_RESULTS_NONE - do not email or submit the results to a CGI. */
  public static final int TEST_RESULTS_NONE = 0;
  /** TEST_RESULTS_EMAIL - e-mail the results to the address specified by
    *   <code>strResults</code>.
    */
  public static final int TEST_RESULTS_EMAIL = 1;
  /** TEST_RESULTS_SUBMIT - submit the results to the URL specified by
    *   <code>strResults</code>.
    */
  public static final int TEST_RESULTS_SUBMIT = 2;


  /**
   * Each flag is a separate bit of iFlags and is tested with &.
   */
  public static final int TEST_FLAG_SUBMITTED = 2;
  /** TEST_FLAG_INCLUDE_VARIABLES - include variables
    *   in the submitted results.
    */
  public static final int TEST_FLAG_INCLUDE_VARIABLES = 4;
  /** TEST_METHOD_GET - send the results by a GET request, instead of POST. */
  public static final int TEST_METHOD_GET = 8;
  /** TEST_RECIEVERESPONSE - store the response to the submit action */
  public static final int TEST_RECIEVERESPONSE = 16;
  /** TEST_PROMPTSUCCESS - prompt the student that their answers have been submitted */
  public static final int TEST_PROMPTSUCCESS = 32;
  public static final int TEST_PERSISTANSWERS = 64;
   
  /** THREAD_LOAD_USER_INFO - indicates the test is loading the user information. */
  public static final int THREAD_LOAD_USER_INFO = 1;
  /** THREAD_PROCESS_TEST - indicates the test is processing its results. */
  public static final int THREAD_PROCESS_TEST = 2;

  boolean bLoaded = false;
  boolean bFileLoaded = false;

  String strTestFileName = "";
  String strTestName = "";
  String strResults = "";
  String strResponseVar = "";
  String strTestFrameset = "";

  int iResultsAction;
	boolean bAutoGrade = false;
	boolean bShowResults = false;
	boolean bSubmitXML = false;
	boolean bShowScoreOnly = false;
  int iTestTime;
  int iNumberRandomPages;
  int iPassingGrade;
  boolean bPromptForName = false;
  int iFlags;
  int iMaxRandom;
  int studentScore;

  long lStartTime;
  long lElapsedTime;
  String strFailPage = "";
  String strPassPage = "";
  String strPrevPage = "";

  String strAllowedTime = "";
  String strElapsedTime = "";

  String strTestSubmitResponse = "";

  Random rand;
  boolean arrayPicked[];

  WebTestPage arrTemp[];
  WebTestPage arrTestChildren[];
  WebTestPage arrTestPages[];

  int iNumPages;
  int iNumChildren;

  Thread testThread;
  

  /** The page to go to once the test is processed; the page polls it with getProcessTestResult. */
  String strTestResult = "";


  /** Returns a clone of this test. */
  public Object clone() throws CloneNotSupportedException
  {
    // Object.clone makes a shallow copy, so the clone shares the page arrays and the random
    // generator with this test.
    return super.clone();
  }


  /** Loads the test description, number of random pages and passing
    * grade and the description of the pages in the test.
    * Returns true iff the file was loaded properly. 
    * @param urlPage URL page for the directory to load the files from.
    * @param strTestFileName Filename within the directory to load the file from.
    * @param verbose whether to print out the load status.
    */
  public boolean loadTestFile(URL urlPage, String strTestFileName, boolean verbose)
  {
    if( !bFileLoaded )
    {
		  InputStream istmTestFile = null;
 
		  // Running count of bytes consumed after the size field. It is compared against
		  // bytesTestFile after every field.
		  int len = 0; // Number of bytes read from file
		  int iTotalLen = 0;
		  // Pages at the top level of the file are loaded with section 0.
		  int iSectionId = 0;  // the top level lies in no section

		  String prefix = "";

		  boolean bMoreInformationToLoad = true;
		
      if (verbose)
         System.out.println(webTestBundle.getString("LF") + strTestFileName);

      try {
         // The test file is looked up on the class path first, and any failure there is ignored so
         // that the URL below is tried instead.
         istmTestFile = this.getClass().getResourceAsStream(strTestFileName);
      } catch (Throwable t) { }
		    
      try
      {           
        // This is reached only when the resource lookup found nothing; an error opening the URL is
        // handled by the catch blocks at the end.
        if (istmTestFile == null)
         istmTestFile = new URL(urlPage, strTestFileName).openStream();

        DataInputStream istmTestData = new DataInputStream (istmTestFile);

		    /* Check the "TEST" signature at the start of the file */
		    if( istmTestData.readInt() != ( 'T' << 24 | 'E' << 16 | 'S' << 8 | 'T' ) )
		    {
		      // Thrown so that the IOException handler below reports the error and the method
		      // returns false.
		      throw new IOException();  // Invalid file format
        }

        // This is the declared size of everything that follows. Each later field is read only
        // while the running byte count stays below it. Fields that are not reached keep their
        // defaults.
        int bytesTestFile = istmTestData.readInt();

        /* Read the description of the test.
        * */
        int bytesTestDesc = istmTestData.readInt();
	      // The count starts with this length field. The signature and the size field are not
	      // counted. With a declared size of 4, only this field is read and the description itself
	      // is skipped.
	      len += 4;  // Add length added by readInt
		   
		    iTotalLen = len;

        if (iTotalLen >= bytesTestFile)
        {
		      bMoreInformationToLoad = false;
		    }
		    else
		    {
		      // The length is in bytes, and readString reads two bytes per character. For example,
		      // a length of 10 yields 5 characters.
		      strTestName = readString( istmTestData, bytesTestDesc );
		      len += bytesTestDesc;  // Add length of description
		      iTotalLen = len;

          if (iTotalLen >= bytesTestFile)
          {
		        bMoreInformationToLoad = false;
		      }
		    }


		    /* Read the description of the frameset, if one is specified */
		    if (bMoreInformationToLoad)
		    {
		      int bytesTestFrameset = istmTestData.readInt();
	        len += 4;  // Add length added by readInt
		      iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
          else
		      {
            strTestFrameset = readString( istmTestData, bytesTestFrameset );
		        len += bytesTestFrameset;  // Add length of description
		        iTotalLen = len;
		        if (iTotalLen >= bytesTestFile)
		        {
		          bMoreInformationToLoad = false;
            }
          }
		    }

        /*   Read the description of results */
        if (bMoreInformationToLoad)
        {
          int bytesTestResultsDesc = istmTestData.readInt();
          len += 4;
		      iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
          else
          {
            strResults = readString( istmTestData, bytesTestResultsDesc );
            len += bytesTestResultsDesc;  // Add length of description
            iTotalLen = len;
            if (iTotalLen >= bytesTestFile)
            {
		          bMoreInformationToLoad = false;
            }
          }
        }

        
		    /* Read the results action */
		    if (bMoreInformationToLoad) 
        {
          iResultsAction = istmTestData.readInt();
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
        }

        if (bMoreInformationToLoad)
        {
			    int iGrade = istmTestData.readInt();
			    if (iGrade > 0)
			      bAutoGrade = true;
          else
			      bAutoGrade = false;
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
        }

		    if (bMoreInformationToLoad)
		    {
			    int iShowResults = istmTestData.readInt();
			    if (iShowResults > 0)
                bShowResults = true;
          else
                   bShowResults = false;
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
        }

		    if (bMoreInformationToLoad)
		    {
			    int iSubmitXML = istmTestData.readInt();
			    if (iSubmitXML > 0)
                bSubmitXML = true;
          else
                   bSubmitXML = false;
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
        }

		    if( bMoreInformationToLoad )
        {
			    int iShowScoreOnly = istmTestData.readInt();
			    if( iShowScoreOnly > 0 )
                bShowScoreOnly = true;
          else
                   bShowScoreOnly = false;
			    len += 4 ;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
        }
        
            

        /*          Read the time limit for the test, in minutes */
		    if (bMoreInformationToLoad)
		    {
          iTestTime = istmTestData.readInt();
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
			    }
		    }
		    

	 	    /*           Read the number of random pages and passing grade  */
	 
		    if (bMoreInformationToLoad)
        {
          iNumberRandomPages = istmTestData.readInt();
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
			    }
		    }

		     if (bMoreInformationToLoad)
		    {
           iPassingGrade = istmTestData.readInt();
           len += 4;
           iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
			    }
		    }

		
		 	    /*          Read the prompt for name flag */

		    if( bMoreInformationToLoad )
        {
          int bPrompt = istmTestData.readInt();

          if (bPrompt > 0)
                   bPromptForName = true;
          else
                   bPromptForName = false;

          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
			    }
		    }
		    


			         /*          Read the flags    */
		    if (bMoreInformationToLoad)
        {
          iFlags = istmTestData.readInt();
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
			    }
		    }
		    

		
		    /*          Read the failing page    */
	    
        if( bMoreInformationToLoad )
        {
          int bytesTestFailPage = istmTestData.readInt();
          len += 4;
          iTotalLen = len;
		      if( iTotalLen >= bytesTestFile )
          {
		        bMoreInformationToLoad = false;
		      }
          else
		      {
            strFailPage = readString( istmTestData, bytesTestFailPage );
            len += bytesTestFailPage;  // Add length of description
            iTotalLen = len;
            if (iTotalLen >= bytesTestFile)
            {
              bMoreInformationToLoad = false;
            }
          }
        }

        
        /*          Read the passing page    */
        if( bMoreInformationToLoad )
        {
          int bytesTestPassPage = istmTestData.readInt();
          len += 4;
          iTotalLen = len;
		      if( iTotalLen >= bytesTestFile )
          {
		        bMoreInformationToLoad = false;
		      }
          else
		      {
            strPassPage = readString( istmTestData, bytesTestPassPage );
            len += bytesTestPassPage;  // Add length of description
            iTotalLen = len;
            if (iTotalLen >= bytesTestFile)
            {
              bMoreInformationToLoad = false;
            }
          }
        }


        /*          Read the previous page   */
        if (bMoreInformationToLoad)
        {
          int bytesTestPrevPage = istmTestData.readInt();
          len += 4;
		      iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
          else
		      {
            strPrevPage = readString( istmTestData, bytesTestPrevPage );
            len += bytesTestPrevPage;  // Add length of description
            iTotalLen = len;
            if (iTotalLen >= bytesTestFile)
            {
              bMoreInformationToLoad = false;
            }
          }
        }


        /*         Read the response variable   */
        if (bMoreInformationToLoad)
        {
          int bytesTestRespVar = istmTestData.readInt();
          len += 4;
          iTotalLen = len;
		      if (iTotalLen >= bytesTestFile)
		      {
		        bMoreInformationToLoad = false;
		      }
          else
		      {
            strResponseVar = readString( istmTestData, bytesTestRespVar );
            len += bytesTestRespVar;  // Add length of description
            iTotalLen = len;
            if (iTotalLen >= bytesTestFile)
            {
              bMoreInformationToLoad = false;
            }
          }
        }


        /*
         *          Read the children of the test.
        */
        if (bMoreInformationToLoad)
        {
          // The children are read without a further size check. Their bytes are not added to the
          // count, so they must come last in the file.
          iNumChildren   = istmTestData.readInt();
          len += 4;
          iTotalLen = len;

          // When the count is zero or negative, arrTestChildren stays as it was and no pages are
          // loaded.
          if (iNumChildren > 0)
          {
            arrTestChildren = new WebTestPage[iNumChildren];
            for (int i=0; i < iNumChildren; i++)
            {
              arrTestChildren[i] = new WebTestPage();
              arrTestChildren[i].loadTestPage(istmTestData, iSectionId, prefix, verbose);
            }

          }
        }

        // This is set before the stream is closed. A later call skips parsing and goes straight to
        // building the pages.
        bFileLoaded = true;
        istmTestFile.close();

      }
      catch (FileNotFoundException e)
      {
        System.out.println(webTestBundle.getString("ERRIF"));
        return false;
      }
      catch (IOException e)
      {
        System.out.println(webTestBundle.getString("ERRIT"));
        return false;
      }
    }

    // This runs whether or not the file was parsed on this call. It also runs when bFileLoaded was
    // already true, which lets a reset test rebuild its pages without reading the file again.
    return LoadPages(verbose);
  }


  /** Loads the test pages from the test description. */
  private boolean LoadPages(boolean verbose)
  {

    if (!bLoaded)
    {
	    // The page arrays are built only once per reset. ResetTest clears arrTestPages to force a
	    // rebuild.
	    if (arrTestPages == null)
	    {
	    	// A count of zero or less means every page is used in file order. A positive count
	    	// means that many pages are picked from the random pool.
	    	if (iNumberRandomPages <= 0)
	    	{
	        	// Load all pages
	        	iNumPages = 0;
	        	for (int i=0; i < iNumChildren; i++)
	          	iNumPages += arrTestChildren[i].getNumPages(false);
		      	}
		      	else
		        	iNumPages = iNumberRandomPages;

		      	arrTestPages = new WebTestPage[iNumPages];

			      for (int i=0; i < iNumPages; i++)
			        arrTestPages[i] = null;
			    
			      // The generator is kept across resets so that each reset draws a new selection
			      // from the same sequence.
			      if (rand == null)
			        rand = new Random();

		      	if (iNumberRandomPages > 0)
		      	{
			        iMaxRandom = 0;
		        
			        // The pool size counts only the pages that the children report as eligible for
			        // random selection.
			        for (int i=0; i < iNumChildren; i++)
			          iMaxRandom += arrTestChildren[i].getNumPages(true);
			    
			        arrTemp      = new WebTestPage[iMaxRandom];
			        arrayPicked = new boolean[iMaxRandom];

			        int iIndex = 0;
			        for (int i=0; i < iNumChildren; i++)
			          iIndex = arrTestChildren[i].populatePages(arrTemp, iIndex, iMaxRandom, true, rand);
		      	}
		      	else
		      	{
			        int iIndex = 0;
			        for (int i=0; i < iNumChildren; i++)
			          iIndex = arrTestChildren[i].populatePages(arrTestPages, iIndex, iNumPages, false, rand);
		      	}	     
	    }

		    // Selection runs on every load, including after a reset, so each reset may draw a
		    // different set of pages.
		    if (iNumberRandomPages > 0)
		    {
			  // Begin random selection of pages
			  int iIndex;
			
			  for (int i = 0; i < iMaxRandom; i++)
			    arrayPicked[i] = false;		   
			    
			  for (int i=0; i < iNumberRandomPages; i++)
			  {
			    // The roll is an index into the pool. For example, with 5 pool pages a raw value
			    // of 12 gives index 2.
			    iIndex = java.lang.Math.abs(rand.nextInt()) % iMaxRandom;

			    // Attempt to not choose one that's been chosen before.
			    while( iIndex > 0 && arrayPicked[iIndex]) 
			      iIndex--;
			    
			    // After walking down, the slot can still be taken only if the walk stopped at 0.
			    // The search then moves upward. For example, with slots 0 to 2 picked and a roll
			    // of 2, the walk goes down to 0 and then up to 3.
			    if (arrayPicked[iIndex])
			    {
			      while( iIndex < iMaxRandom - 1 && arrayPicked[iIndex])
			        iIndex++;
			    }

			    arrayPicked[iIndex] = true; // Mark the page as picked

			    try
			    {
			      // Each selected page is a clone, so the pool entries stay unchanged between
			      // resets.
			      arrTestPages[i] = (WebTestPage)arrTemp[iIndex].clone();
			    }
			    catch (CloneNotSupportedException e)
			    {
			    }
			  }
			 }
			 bLoaded = true;
		}  // if (!bLoaded)

		return true;
	}
  

	/** Resets the test and loads its pages again. */
	public void ResetTest(boolean verbose)
	{
		// Both fields are cleared so that LoadPages rebuilds the page list, not just the random
		// selection.
		bLoaded = false;
		arrTestPages = null;
		LoadPages(verbose);
		// The timer is cleared after the pages are rebuilt, so the next attempt starts from zero.
		lElapsedTime = 0;
  }


  /** Gets a question's score. 
    * @param strVarName Name of the variable that holds the answer to the question.
    * @param strAnswer Student's answer to the question.
    */
  public int GetQuestionScore(String strVarName, String strAnswer)
  {
	
		// The first page holding the variable decides the score. The method returns -1 when no
		// page has it.
		for (int i=0; i < iNumPages; i++)
		{	
			if (arrTestPages[i].isQuestionOnPage(strVarName) )
			{
				
				return arrTestPages[i].isQuestionCorrect(strVarName, strAnswer);
			}
		}
		
		return -1;

  }




  /** Grades the test, without submitting the results.
    * @param variables array of variables.
    * @param iNumVariables number of variables in the array of variables.
    * @param verbose Whether to print verbose information.
    * @return The percentage correct, or -1 if the test was not scoreable.
    */
  public int GetTestScore(Variable variables[], int iNumVariables, boolean verbose)
  {
    int iNumQuestionsTotal = 0;
    int iNumCorrectTotal = 0;
    int iNumQuestionsCorrect = 0;
    int iNumQuestions = 0;
    boolean bScoreable = true;

    // Every page is graded even after an unscoreable page is found, so each page's own score is
    // still updated.
    for (int i=0; i < iNumPages; i++)
    {
      arrTestPages[i].gradeQuestions(variables, iNumVariables, verbose);
      if (!arrTestPages[i].isScoreable())
        bScoreable = false;

	   
      iNumQuestionsCorrect = arrTestPages[i].getScore();
      iNumQuestions = arrTestPages[i].getMaxScore();
      iNumQuestionsTotal += iNumQuestions;
      iNumCorrectTotal += iNumQuestionsCorrect;
    }
    
    if (bScoreable)
    {
      // The percentage is rounded to the nearest whole number. For example, 7 of 9 gives 77.8 +
      // 0.5, which becomes 78. A test with no questions scores 100.
      if (iNumQuestionsTotal > 0)
        studentScore = (int)((iNumCorrectTotal * 100.0) / iNumQuestionsTotal + 0.5);
      else     
        studentScore = 100;
    }
    else
      studentScore = -1;

    return studentScore;

  }



  
  /** Grades the test, without submitting the results.
    * @param variables array of variables.
    * @param iNumVariables number of variables in the array of variables.
    * @param verbose Whether to print verbose information.
    * @return The percentage correct, or -1 if the test was not scoreable.
    */
  public int GradeTest(Variable variables[], int iNumVariables, boolean verbose)
  {
	  // ProcessTest and the result builders read studentScore, so this must run before them.
	  studentScore = GetTestScore(variables, iNumVariables, verbose);
	  return studentScore;
  }


  /** Grades a section of the test, without submitting
    *    the results.
    * @param variables array of variables.
    * @param iNumVariables number of variables in the array of variables.
    * @param iSectionId Identifier of the section.
    * @param verbose Whether to print verbose information.
    * @return The percentage correct, or -1 if the test was not scoreable.
    */
  public int GradeTestSection(Variable variables[], int iNumVariables, int iSectionId, boolean verbose)
  {
    int iNumQuestionsTotal = 0;
    int iNumCorrectTotal = 0;
    int iNumQuestionsCorrect = 0;
    int iNumQuestions = 0;
    boolean bScoreable = true;
    int iGradeSection = 0;

    for (int i=0; i < iNumPages; i++)
    {
      // Only pages whose section id equals the argument are graded or counted.
      if (arrTestPages[i].iSectionId == iSectionId)
      {
        arrTestPages[i].gradeQuestions(variables, iNumVariables, verbose);
        if (!arrTestPages[i].isScoreable())
          bScoreable = false;
	   
        iNumQuestionsCorrect = arrTestPages[i].getScore();
        iNumQuestions = arrTestPages[i].getMaxScore();
        iNumQuestionsTotal += iNumQuestions;
        iNumCorrectTotal += iNumQuestionsCorrect;
      }     
    }
    
    if (bScoreable)
    {
      // Integer division truncates here. For example, 7 of 9 gives 77, not 78.
      if (iNumQuestionsTotal > 0)
        iGradeSection = iNumCorrectTotal * 100 / iNumQuestionsTotal;
      else
        iGradeSection = 100;     
    }
    else
      iGradeSection = -1;

    return iGradeSection;
  }


  /** Processes the results of the test.  The results can be e-mailed or
    * submitted to the URL provided in <code>strResults</code>.
    *
    * @param testFrame Test frame to send messages and data back and forth with.
    * @param urlPage Web page from which this test was loaded.
    * @param bCGIEnabled Whether submission to a CGI is enabled.
    * @param strCGIUrl URL of the CGI to which to submit the results
    * @param strStudentName Name of the student
    * @param strStudentId Id of the student
    * @param strStudentEmail E-mail of the student
    * @param strCourseId Course id of the student.
    * @param variables Array of variables that control condition processing.
    * @param iNumVariables Number of variables in the array of variables.
    * @param verbose Whether to print verbose messages.
    * @return The failing page if the student failed the graded test, otherwise the passing page.
    */
  public String ProcessTest(Frame testFrame, URL urlPage, boolean bCGIEnabled, String strCGIUrl,
    String strStudentName, String strStudentId, String strStudentEmail, 
    String strCourseId, Variable variables[], int iNumVariables, boolean verbose)
  {
	String strResultsText = null;
	String strResultsXML = null;
    URL urlCGI = null;
    TextMessage textMessage = null;
	boolean bSuccess = true;

	String strMessage;


	// With no time limit, strAllowedTime stays empty, and that keeps the time fields out of the
	// XML and CGI results.
	if( iTestTime > 0 )
	{
		// The limit is in minutes and is converted to seconds. For example, 90 minutes is 5400
		// seconds, which is formatted as "1:30 00" (hours:minutes, then a space, then seconds).
		long lAllowedTime = iTestTime * 60L;
		strAllowedTime = (lAllowedTime / 3600 ) + ":";
		
		if ( ((lAllowedTime % 3600) / 60) < 10)
			strAllowedTime += "0" + ((lAllowedTime % 3600) / 60) + " ";
		else
			strAllowedTime += ((lAllowedTime % 3600) / 60) + " "; 

		if ( ((lAllowedTime % 3600) % 60) < 10)
			strAllowedTime += "0" + ((lAllowedTime % 3600) % 60);
		else
			strAllowedTime += ((lAllowedTime % 3600) % 60); 

		// lElapsedTime is in milliseconds. The elapsed value is clamped to the allowed time when
		// it is over the limit or negative.
		long lElapsedTimeSeconds = lElapsedTime / 1000;

		if (lElapsedTimeSeconds > lAllowedTime || lElapsedTimeSeconds < 0)
			lElapsedTimeSeconds = lAllowedTime;

		strElapsedTime = (lElapsedTimeSeconds / 3600 ) + ":";

		if ( ((lElapsedTimeSeconds % 3600) / 60) < 10)
			strElapsedTime += "0" + ((lElapsedTimeSeconds % 3600) / 60) + " ";
		else
			strElapsedTime += ((lElapsedTimeSeconds % 3600) / 60) + " ";

		if ( ((lElapsedTimeSeconds % 3600) % 60) < 10)
			strElapsedTime += "0" + ((lElapsedTimeSeconds % 3600) % 60);
		else
			strElapsedTime += ((lElapsedTimeSeconds % 3600) % 60); 

	}

	/*  Generate the detailed results if:
	*   1. They are to be e-mailed.
	*   2. They are to be shown
	 */
	if (bShowResults || iResultsAction == TEST_RESULTS_EMAIL )
	{
		// The text form is needed for display even when XML is submitted. When XML is not
		// submitted, the text form is what gets e-mailed.
		if (bShowResults ||  !bSubmitXML )
		    strResultsText = CreateTextResults(strStudentName, variables, iNumVariables, verbose);

		if (bSubmitXML)
			strResultsXML = CreateXMLResults(strStudentName, strStudentEmail, variables, iNumVariables, verbose);
	
		/* Now show results */
		if( bShowResults )
		{
			
			// The results are displayed before the variables are appended, so the displayed text
			// never includes the variables.
			LargeMultiLineMessageBox mmb = new LargeMultiLineMessageBox ( testFrame, strTestName, strResultsText );
			mmb.setVisible(true);
    	}


		/* If the variables are also to be included,
        *  append them to the end of the results
		*/
		if ( (iFlags & TEST_FLAG_INCLUDE_VARIABLES) != 0)
		{
			String strVariables;
			// The capacity is only an estimate of 40 characters per variable, and the buffer grows
			// as needed.
			StringBuffer strVariablesBuf  =  new StringBuffer(iNumVariables *40);
			
			if (bSubmitXML)
			{
				appendString(strVariablesBuf,"<lectoravariables>\r\n", verbose); 
				for (int i = 0; i< iNumVariables; i++ )
				{
					appendString(strVariablesBuf,"\t<variable>\r\n", verbose); 					
					appendString(strVariablesBuf,"\t\t<variablename>", verbose); 
					appendString(strVariablesBuf,formatXMLString(getVariableSubmitName(i, variables)), verbose);
					appendString(strVariablesBuf,"</variablename>\r\n", verbose); 
					appendString(strVariablesBuf,"\t\t<variablevalue>", verbose); 
					appendString(strVariablesBuf,formatXMLString(getVariableSubmitValue(i, variables)), verbose);
					appendString(strVariablesBuf,"</variablevalue>\r\n", verbose); 
					appendString(strVariablesBuf,"\t</variable>\r\n", verbose); 
				}

				appendString(strVariablesBuf,"</lectoravariables>\r\n", verbose); 

				strVariables = strVariablesBuf.toString();
				// This only runs when bSubmitXML is set, and that is when strResultsXML was built
				// above.
				strResultsXML = strResultsXML + strVariables;
			}
			else
			{
				for (int i = 0; i< iNumVariables; i++ )
				{
					appendString(strVariablesBuf,getVariableSubmitName(i, variables), verbose);
					appendString(strVariablesBuf,"=", verbose);
					appendString(strVariablesBuf,getVariableSubmitValue(i, variables), verbose);
					appendString(strVariablesBuf,"\r\n", verbose);
				}

				strVariables = strVariablesBuf.toString();
				strResultsText = strResultsText + strVariables;
			}

		}
	}

	/* Submit the results to the CGI web server */
	if( bCGIEnabled )
	{
		urlCGI = null;
		
		try
		{
			// The results page name is appended to the given CGI base URL.
			urlCGI = new URL(strCGIUrl + "/testresults.jsp");
		}
		catch (MalformedURLException e)
		{
			strMessage = webTestBundle.getString("ERRMU") + e.getMessage();
			showMB( testFrame, strMessage, null );
			// A bad CGI URL clears bSuccess, and that also stops the e-mail and submit steps
			// below.
			bSuccess = false;
		}

		TrivantisHttp tvnHttp;
		Properties propCGI;

		if (urlCGI != null)
		{
			tvnHttp = new TrivantisHttp(urlCGI);
			propCGI = new Properties();

			if (strStudentId != null)
				propCGI.put ("user", strStudentId);

			if (strCourseId != null)
				propCGI.put("course", strCourseId);

			// true makes the score fields go out even for a test that is not auto-graded.
			CreateCGIResults(propCGI, variables, iNumVariables, true,  verbose);		

			InputStream iStream;

			try
			{				
				iStream = tvnHttp.sendPostMessage(propCGI, verbose);
				
				DataInputStream dis = new DataInputStream(new BufferedInputStream(iStream));	  
				String strResponse = "";
				String strCode;
				
				// Skip blank lines before the status code
				strCode = dis.readLine();
				// The first non-empty line of the reply is treated as the status.
				while (strCode != null) 
				{
					if ( strCode.length() == 0 )
						strCode = dis.readLine();
					else
						break;

				}

				// A reply with no non-empty line is treated as an empty status and falls through
				// to the general error.
				if (strCode == null)
					strCode = "";

				// The status is matched by its prefix. Codes 520, 530 and 430 have their own
				// messages. Anything else that does not start with 200 gets the general message.
				if (strCode.startsWith("520"))
				{
					bSuccess = false;
					strResponse = webTestBundle.getString("ERRNQ");
				}
				else if (strCode.startsWith("530"))
				{
					bSuccess = false;
					strResponse = webTestBundle.getString("ERRAS");
				}
				else if (strCode.startsWith("430"))
				{
					bSuccess = false;
					strResponse = webTestBundle.getString("ERRLI");
				}
				else if (!strCode.startsWith("200"))
				{
					bSuccess = false;
					strResponse = webTestBundle.getString("ERRST");
				}
				
				if (!bSuccess)
				{
					// The rest of the reply body is appended to the status line, so the details
					// box shows the server's full text.
					String strBuf = dis.readLine();
					
					while (strBuf != null)
					{
						strCode += strBuf;
						strBuf = dis.readLine();
					}
					
					DetailsMessageBox dmb = new DetailsMessageBox(testFrame, 
						strTestName, strResponse, strCode);
			
					dmb.setVisible(true);

				}
				dis.close();
					
	    	}
	    	catch (IOException e)
	    	{
	    		bSuccess = false;
	    		strMessage = webTestBundle.getString("ERRPT") + e.getMessage();
				showMB( testFrame, strMessage, null );
	    	}
	    	catch (SecurityException e)
	    	{
	    		bSuccess = false;
	    		strMessage = webTestBundle.getString("ERRSE") + e.getMessage();
				showMB( testFrame, strMessage, null );
	    	}
	    }
	}


	// A "Var(name)" address is replaced with that variable's value. Any other text is used as it
	// is.
	String strResultsAddress = getVariableMacroValue(strResults, iNumVariables, variables);
		
	/* Send the results as an E-mail */
	if (bSuccess && iResultsAction == TEST_RESULTS_EMAIL )
	{
		String strError = "";

		try
		{
			if (bSubmitXML)
				textMessage = new TextMessage( strStudentEmail, strResultsAddress, webTestBundle.getString("TR"), strResultsXML );
			else
				textMessage = new TextMessage( strStudentEmail, strResultsAddress,  webTestBundle.getString("TR"), strResultsText );

			// The mail goes out through the host that served the test page.
			textMessage.send( urlPage.getHost(), verbose );
		}
		catch( UnknownHostException e )
		{
			bSuccess = false;

			strError = webTestBundle.getString("ERRUH") + e.getMessage();
		}
		catch (MailException e)
		{
			bSuccess = false;
			strError = webTestBundle.getString("ERRME") + e.getMessage();
		}
		catch (IOException e)
		{
			bSuccess = false;
			strError = webTestBundle.getString("ERRIO") + e.getMessage();
		}
		catch (SecurityException e)
		{
			bSuccess = false;
			strError = webTestBundle.getString("ERRSE") + e.getMessage();
		}
		    
		if( bSuccess )
		{
			if( ( iFlags & TEST_PROMPTSUCCESS ) != 0 )
			{
				showMB( testFrame, webTestBundle.getString("TRSUB"), null );
			}
		}
	 	else
	 	{
			showMB( testFrame, strError, null );
	 	}
	}
	else if (bSuccess && iResultsAction == TEST_RESULTS_SUBMIT )
	{
		
			
		URL urlAction = null;
		
		/* If there is a submit action, then process it. */
		if (strResultsAddress != null && strResultsAddress.length() > 0)
		{
			try
			{
				// The case-insensitive "http" check also accepts "https". Any other address is
				// made absolute from the page URL.
				if (! strResultsAddress.regionMatches(true, 0, "http", 0, 4))
				{
					// An address starting with "/" keeps the page's protocol and host and replaces
					// the path.
					if (strResultsAddress.charAt(0) == '/')
						strResultsAddress = urlPage.getProtocol() + 
							"://" + urlPage.getAuthority() + strResultsAddress;
					else
						strResultsAddress = urlPage.toExternalForm() + strResultsAddress;
				}
			
				urlAction = new URL( strResultsAddress );
			}
			catch (MalformedURLException e)
			{
				strMessage = webTestBundle.getString("ERRMU") + e.getMessage();
				showMB( testFrame, strMessage, null );
				bSuccess = false;		
			}

			if (urlAction != null)
			{
				TrivantisHttp tvnHttp;
				Properties propCGI;
		
				tvnHttp = new TrivantisHttp(urlAction);
				propCGI = new Properties();

				if (strStudentName != null)
					propCGI.put ("name", strStudentName);

				// false leaves out the score fields when the test is not auto-graded.
				CreateCGIResults( propCGI, variables, iNumVariables, false, verbose);		
			
				InputStream iStream = null;
				BufferedReader recv;

				try{
	
                    // The GET or POST choice is taken only from the TEST_METHOD_GET bit of iFlags.
                    if ((iFlags & TEST_METHOD_GET) != 0)
                        iStream = tvnHttp.sendGetMessage(propCGI, verbose);
                    else
                        iStream = tvnHttp.sendPostMessage(propCGI, verbose);
		    	}
		    	catch (IOException e)
		    	{
		    		bSuccess = false;
		    		strMessage = webTestBundle.getString("ERRPT") + e.getMessage();
					showMB( testFrame, strMessage, null );
		    	}
		    	catch (SecurityException e)
		    	{
		    		bSuccess = false;
		    		strMessage = webTestBundle.getString("ERRSE") + e.getMessage();
					showMB( testFrame, strMessage, null );
		    	}

                // The previous response is cleared even when sending failed, so it never carries
                // over from an earlier submit.
                strTestSubmitResponse = "";

                // Process the results of submitting the results.
                if (iStream != null)
                {
					try
					{
                        recv = new BufferedReader (new InputStreamReader(iStream));
                        String strBuf = recv.readLine();

                        while (strBuf != null)
                        {
				            if (verbose)
				                System.out.println(strBuf);

                            // Lines are joined with the literal characters
                            // backslash-r-backslash-n, not with real line breaks.
                            strTestSubmitResponse += strBuf + "\\r\\n";
                            strBuf = recv.readLine();
                        }
                        recv.close();
                    }
                    catch (IOException e)
                    {
                        // A failed read of the response is only logged. It does not clear
                        // bSuccess.
                        if (verbose)
                            System.out.println(e.getMessage());
                    }
                    catch (SecurityException e)
                    {
                        bSuccess = false;
                        strMessage = webTestBundle.getString("ERRSE") + e.getMessage();
                        showMB( testFrame, strMessage, null );
                    }
                }
			}	// if (urlAction != null)
		}	// if (strResultsAddress != null && strResultsAddress.length() > 0)	
	
		if( bSuccess && (iFlags & TEST_PROMPTSUCCESS) != 0 )
		{
			showMB( testFrame, webTestBundle.getString("TRSUB"), null );
		}
	}
	

	// The pass page is returned unless the test is auto-graded and the score is below the passing
	// grade. A score of -1 (unscoreable) counts as a pass.
	if( !bAutoGrade || studentScore >= iPassingGrade || studentScore == -1)
		return strPassPage;
	else
		return strFailPage;

  }

  /**
   * Returns the page index, or -1 when the page is not found or does not start interactions. The
   * index is what SetInteraction expects.
   */
  public int StartInteractions(String strPageName)
  {
    int index = findTestPage(strPageName);
    if (index < 0)
      return index;

    if (arrTestPages[index].startInteractions())
      return index;

    return -1;
  }

  public void SetInteraction(String strVarName, int index)
  {
    // A negative index from StartInteractions is ignored.
    if (index >= 0)
      arrTestPages[index].setInteraction(strVarName);
  }
 

  public String HandleInteractions(String strCourseID, String strStudentID, 
    String strLessonID, Variable variables[], int iNumVariables, 
    int iSCORMVersion, boolean bIncludeText,
    boolean verbose)
  {
    // The capacity is only an estimate of 80 characters per page.
    StringBuffer strbufInteractions  = new StringBuffer(80 * iNumPages);

    // For any SCORM version above 0, the output is wrapped in braces.
    if (iSCORMVersion > 0)
      strbufInteractions.append("{ ");

    for (int i=0; i < iNumPages; i++)
    {
      arrTestPages[i].handleInteractions(strbufInteractions, strCourseID, strStudentID, 
        strLessonID, 
        0L,
        null,
        iSCORMVersion, bIncludeText, verbose);
    }

    if (iSCORMVersion > 0)
      strbufInteractions.append("}");

    return strbufInteractions.toString();
  }


  /** Shows a message box. */
  protected void showMB( Frame testFrame, String text, String strCaption )
  {
	// When there is no caption, the test name is used.
	if( strCaption == null )
		strCaption = strTestName;
	MessageBox mb = new MessageBox ( testFrame, strCaption, text );
	mb.doModal();

   }

    

   /** Creates a text representation of the results.
     * @param strStudentName Name of the student
     * @param variables Array of variables that control condition processing.
     * @param iNumVariables Number of variables in the array of variables.
     * @param verbose Whether to print verbose messages.
     * @return The text representation of the results.
     */
   protected String CreateTextResults(String strStudentName, Variable variables[], 
      int iNumVariables, boolean verbose)
   {
      int iQuestion = 0;
      StringBuffer reply  = new StringBuffer(40 * iNumPages);

      appendString(reply,strTestName, verbose);
      appendString(reply,"\r\n", verbose);     
      appendString(reply,"\r\n", verbose);     

      if (strStudentName != null && strStudentName.length() > 0)
      {
		 appendString(reply,webTestBundle.getString("STUD")
		  	+ strStudentName + "\r\n\r\n", verbose);
      }

      if (studentScore != -1 && bAutoGrade)
      {
	 	appendString(reply,webTestBundle.getString("SCORE")
	 	  	+ studentScore + "%\r\n", verbose);
             
         if (studentScore >= iPassingGrade )
         {
            appendString(reply,webTestBundle.getString("PASS"), verbose);
         }
         else
         {
            appendString(reply,webTestBundle.getString("FAIL"), verbose);
         }
		    }

      // Score-only mode stops after the header and the score, so no per-question detail is
      // included.
      if (bShowScoreOnly)
        return reply.toString();

      for (int i=0; i < iNumPages; i++)
      {
        // The question counter carries across pages, so the numbering continues through the whole
        // test.
        iQuestion = arrTestPages[i].createTextResults (iQuestion, bAutoGrade, reply, verbose);
      }
        
      String strResultsText = reply.toString();

      // Replace each literal "\r" with a line break
      int iFeedback = strResultsText.indexOf("\\r");
      while (iFeedback >= 0)
      {
        String strBegin = strResultsText.substring(0, iFeedback);
        String strEnd = strResultsText.substring(iFeedback + 2);
        strResultsText = strBegin +  "\r\n" + strEnd;
        iFeedback = strResultsText.indexOf("\\r");
      }
		
      return strResultsText;
   }



   /** Creates an XML representation of the results.
     * @param strStudentName Name of the student
     * @param strStudentEmail E-mail of the student
     * @param variables Array of variables that control condition processing.
     * @param iNumVariables Number of variables in the array of variables.
     * @param verbose Whether to print verbose messages.
     * @return The XML representation of the results.
     */
   protected String CreateXMLResults(String strStudentName, String strStudentEmail, 
      Variable variables[], int iNumVariables, boolean verbose)
   {
      int iQuestion = 0;
      int iTrueFalseTotal = 0;
      int iSectionTrueFalseTotal = 0;
      int iMultipleChoiceTotal = 0;
      int iSectionMultipleChoiceTotal = 0;

      int iTrueFalseCorrectTotal = 0;
      int iSectionTrueFalseCorrectTotal = 0;
      int iMultipleChoiceCorrectTotal = 0;
      int iSectionMultipleChoiceCorrectTotal = 0;

      int iCurrentSection = -1;
      boolean bAllScoreable = true;

      StringBuffer reply  = new StringBuffer(40 * iNumPages);
      
      appendString(reply,"<?xml version=\"1.0\" standalone=\"yes\"?>\r\n", verbose);
      appendString(reply,"<lectoratest>\r\n", verbose);     

      appendString(reply,"\t<testname>", verbose);
      appendString(reply,formatXMLString (strTestName), verbose);
      appendString(reply,"</testname>\r\n", verbose);

      if (strStudentName != null && strStudentName.length() > 0)
      {
        appendString(reply, "\t<studentname>", verbose);
			  appendString(reply, formatXMLString (strStudentName), verbose);
			  appendString(reply,"</studentname>\r\n", verbose);
		  }


  		if (strStudentEmail != null && strStudentEmail.length() > 0)
      {
	 		  appendString(reply,"\t<studentemail>", verbose);
	 		  appendString(reply, formatXMLString (strStudentEmail), verbose);
	 		  appendString(reply,"</studentemail>\r\n", verbose);
      }

      for (int i=0; i < iNumPages; i++)
      {
        if( !bShowScoreOnly )
        {
          // Pages without a section (id 0 or less) before any section is seen leave
          // iCurrentSection at -1, so no section element is written for them.
          if (arrTestPages[i].iSectionId <= 0 && iCurrentSection <= 0)
          {
            iCurrentSection = -1;
    	    }
          else
          {
            // a section changed: report the one that ended, and count the next from zero
            if (arrTestPages[i].iSectionId != iCurrentSection)
            {
              // A section element is written only when a positive section ends. Its scores are
              // included only for auto-graded tests.
              if (iCurrentSection > 0)
              {
	         	  appendString(reply,"\t<section>\r\n", verbose);
	         	  appendString(reply,"\t\t<id>" + String.valueOf(iCurrentSection) + "</id>\r\n", verbose);

                if (bAutoGrade)
                {
	 	        	  appendString(reply,"\t\t<truefalsescore>"
	 	  	        	+ String.valueOf(iSectionTrueFalseCorrectTotal) + "/"
	 	  	        	+ String.valueOf(iSectionTrueFalseTotal) + "</truefalsescore>\r\n", verbose);

	         	    appendString(reply,"\t\t<multiplechoicescore>"
	         	  	    + String.valueOf(iSectionMultipleChoiceCorrectTotal) + "/"
	         	  	    + String.valueOf(iSectionMultipleChoiceTotal) + "</multiplechoicescore>\r\n", verbose);
                }

	         	    appendString(reply,"\t</section>\r\n", verbose);
              }

              // The section counters restart at each change, so counts from pages before a section
              // are not credited to it.
              iSectionTrueFalseCorrectTotal = 0;
              iSectionMultipleChoiceCorrectTotal = 0;
              iSectionTrueFalseTotal = 0;
              iSectionMultipleChoiceTotal = 0;
          	}

            iCurrentSection = arrTestPages[i].iSectionId;     
          }
          
          
        }

        if( !bShowScoreOnly )
        {
            iQuestion = arrTestPages[i].createXMLResults(iQuestion, bAutoGrade, reply, verbose);
        }

        if (!arrTestPages[i].isScoreable())
          bAllScoreable = false;

        int iNumTFQuestions = arrTestPages[i].getNumTFQuestions();
        int iNumCorrectTFQuestions = arrTestPages[i].getNumCorrectTFQuestions();
        int iNumMCQuestions = arrTestPages[i].getNumMCQuestions();
        int iNumCorrectMCQuestions = arrTestPages[i].getNumCorrectMCQuestions();

        iTrueFalseTotal += iNumTFQuestions;
        iSectionTrueFalseTotal += iNumTFQuestions;

        iTrueFalseCorrectTotal += iNumCorrectTFQuestions;
        iSectionTrueFalseCorrectTotal += iNumCorrectTFQuestions;

        iMultipleChoiceTotal += iNumMCQuestions;
        iSectionMultipleChoiceTotal += iNumMCQuestions;

        iMultipleChoiceCorrectTotal += iNumCorrectMCQuestions;
        iSectionMultipleChoiceCorrectTotal += iNumCorrectMCQuestions;
      }
                                              
      // Report the subtotal for the last section.
      if (!bShowScoreOnly && iCurrentSection > 0 && bAutoGrade)
      {

       appendString(reply,"\t<section>\r\n", verbose);
       appendString(reply,"\t\t<id>" + String.valueOf(iCurrentSection) + "</id>\r\n", verbose);

       appendString(reply,"\t\t<truefalsescore>"
		  + String.valueOf(iSectionTrueFalseCorrectTotal) + "/"
		  + String.valueOf(iSectionTrueFalseTotal) + "</truefalsescore>\r\n", verbose);

       appendString(reply,"\t\t<multiplechoicescore>"
		  + String.valueOf(iSectionMultipleChoiceCorrectTotal) 
          + "/"
		  + String.valueOf(iSectionMultipleChoiceTotal) + "</multiplechoicescore>\r\n", verbose);

       
       appendString(reply,"\t</section>\r\n", verbose);

       iSectionTrueFalseCorrectTotal = 0;
 	   iSectionMultipleChoiceCorrectTotal =0;
       iSectionTrueFalseTotal = 0;
 	   iSectionMultipleChoiceTotal = 0;
      }


      if (bAutoGrade)
      {
             
        if (bAllScoreable)
        {
          // Only true/false and multiple-choice questions count toward this score. For example, 3
          // of 4 true/false plus 5 of 6 multiple choice gives 8/10, which is 80.
          int totalScore =
        (int)((((double)(iTrueFalseCorrectTotal + iMultipleChoiceCorrectTotal)) /
           (iTrueFalseTotal + iMultipleChoiceTotal)) * 100 + .5);

          appendString(reply,"\t<score>" + totalScore + "</score>\r\n", verbose);
          appendString(reply,"\t<passinggrade>" + iPassingGrade + "</passinggrade>\r\n", verbose);
              
          if (totalScore >= iPassingGrade)
          {
            appendString(reply,"\t<passed />\r\n", verbose);
          }
          else
          {
             appendString(reply,"\t<failed />\r\n", verbose);
          }
        }

        if (!bShowScoreOnly)
        {
          appendString(reply,"\t<truefalsescore>"
            + iTrueFalseCorrectTotal + "/"
            + iTrueFalseTotal + "</truefalsescore>\r\n", verbose);
   	
           appendString(reply,"\t<multiplechoicescore>"
            + iMultipleChoiceCorrectTotal + "/"
            + iMultipleChoiceTotal + "</multiplechoicescore>\r\n", verbose);
		}
       }

      // An empty allowed time means there is no time limit, so both time fields are left out.
      if (!bShowScoreOnly && strAllowedTime != "") 
      {
         appendString(reply,"\t<allowedtime>" + strAllowedTime + "</allowedtime>\r\n", verbose);
         appendString(reply,"\t<elapsedtime>" + strElapsedTime + "</elapsedtime>\r\n", verbose);
      } 
            
      appendString(reply,"</lectoratest>\r\n", verbose);

     return reply.toString();
   }


   /** Creates a QueryString version of the results.
     * @param propCGI Properties object that is re-used to contain the query properties input to the CGI.
     * @param variables Array of variables that control condition processing.
     * @param iNumVariables Number of variables in the array of variables.
     * @param bIncludeUnscored Whether to include the score fields even if the test is not graded.
     * @param verbose Whether to print verbose messages.
     */
   protected boolean CreateCGIResults( Properties propCGI, Variable variables[], 
		int iNumVariables, boolean bIncludeUnscored, boolean verbose )
   {
       int iQuestion = 0;
       int iCurrentSection = -1;
       int iTrueFalseTotal = 0;
       int iSectionTrueFalseTotal = 0;
       int iMultipleChoiceTotal = 0;
       int iSectionMultipleChoiceTotal = 0;

       int iTrueFalseCorrectTotal = 0;
       int iSectionTrueFalseCorrectTotal = 0;
       int iMultipleChoiceCorrectTotal = 0;
       int iSectionMultipleChoiceCorrectTotal = 0;

	   	// Properties.put replaces an existing key. A variable added at the end with a submit name
	   	// equal to an earlier key overwrites that entry.
	   	propCGI.put ("TestName", strTestName);

       for (int i=0; i < iNumPages; i++)
       {
       
            iQuestion = arrTestPages[i].createCGIResults(iQuestion, propCGI, verbose);
                                                
            // iCurrentSection starts at -1, so the first page always resets the section counters.
            // A section's subtotal is written only when a positive section ends.
            if (iCurrentSection != arrTestPages[i].iSectionId)
            {
                    if (iCurrentSection > 0 && bAutoGrade)
                    {
                        propCGI.put("TrueFalseSection" + String.valueOf(iCurrentSection) , 
                                    String.valueOf(iSectionTrueFalseCorrectTotal) + "/" + 
                                    String.valueOf(iSectionTrueFalseTotal));


                        propCGI.put("MultipleChoiceSection" + String.valueOf(iCurrentSection) , 
                                    String.valueOf(iSectionMultipleChoiceCorrectTotal) + "/" +
                                    String.valueOf(iSectionMultipleChoiceTotal));
                    }

                    iSectionTrueFalseCorrectTotal = 0;
             	    iSectionMultipleChoiceCorrectTotal =0;
                    iSectionTrueFalseTotal = 0;
             	    iSectionMultipleChoiceTotal = 0;
                    iCurrentSection = arrTestPages[i].iSectionId;     
            }
              
            int iNumTFQuestions = arrTestPages[i].getNumTFQuestions();
            int iNumCorrectTFQuestions = arrTestPages[i].getNumCorrectTFQuestions();
            int iNumMCQuestions = arrTestPages[i].getNumMCQuestions();
            int iNumCorrectMCQuestions = arrTestPages[i].getNumCorrectMCQuestions();

            iTrueFalseTotal += iNumTFQuestions;
            iSectionTrueFalseTotal += iNumTFQuestions;
            
            iTrueFalseCorrectTotal += iNumCorrectTFQuestions;
            iSectionTrueFalseCorrectTotal += iNumCorrectTFQuestions;
            
            iMultipleChoiceTotal += iNumMCQuestions;
            iSectionMultipleChoiceTotal += iNumMCQuestions;
            
            iMultipleChoiceCorrectTotal += iNumCorrectMCQuestions;
            iSectionMultipleChoiceCorrectTotal += iNumCorrectMCQuestions;
             
       }

        // The last section is not closed inside the loop, so its subtotal is added here.
        if ((!bShowScoreOnly) && iCurrentSection > 0 && bAutoGrade)
        {
           propCGI.put("TrueFalseSection" + String.valueOf(iCurrentSection) , 
                       String.valueOf(iSectionTrueFalseCorrectTotal) + "/" + 
                       String.valueOf(iSectionTrueFalseTotal));

           propCGI.put("MultipleChoiceSection" + String.valueOf(iCurrentSection) , 
                       String.valueOf(iSectionMultipleChoiceCorrectTotal) + "/" +
                       String.valueOf(iSectionMultipleChoiceTotal));

        }


        // An unscoreable or ungraded test sends "-1" only when bIncludeUnscored is set. Otherwise
        // there is no Score key.
        if (studentScore != -1 && bAutoGrade)
        {
            propCGI.put("Score", String.valueOf(studentScore));
        }
        else if( bIncludeUnscored )
        {
			propCGI.put("Score", "-1");
		}

        if ( bAutoGrade || bIncludeUnscored )
        {     
            propCGI.put("PassingGrade", String.valueOf(iPassingGrade));
	
		    propCGI.put("TrueFalse", String.valueOf(iTrueFalseCorrectTotal) + "/" 
                            + String.valueOf(iTrueFalseTotal));

		    propCGI.put("MultipleChoice", String.valueOf(iMultipleChoiceCorrectTotal) + "/" 
                            + String.valueOf(iMultipleChoiceTotal));
        }

        // This is the final question counter returned by the pages, so it covers every page.
        propCGI.put("NumQuestions", String.valueOf(iQuestion));


        if (strAllowedTime != "") 
        {
	 	    propCGI.put("AllowedTime", strAllowedTime);
	 	    propCGI.put("ElapsedTime", strElapsedTime);
        }



        /* 
         * Add the variables to the results
         */
        if ( (iFlags & TEST_FLAG_INCLUDE_VARIABLES) != 0)
        {
	        for (int i=0; i < iNumVariables; i++)
	        {
				propCGI.put(getVariableSubmitName(i, variables) , 
					getVariableSubmitValue(i, variables));

            }
	    }
	
        return true;
    }

    /** Punctuation characters that are written to XML without escaping. */
    protected static String strPunct = " !\"#$%'()*+,-./:;=?@[\\]^_`{|}~";
    

    /** Formats a string so that it's acceptable for an XML file. */
    public static String formatXMLString(String strIn)
    {
      int inLen = strIn.length();
      StringBuffer strbufReply = new StringBuffer();

      for (int i=0; i < inLen; i++)
      {
	      // &, < and > get their named entities. Quote characters are in strPunct and are not
	      // escaped.
	      switch (strIn.charAt(i) )
	      {
		      case '&':
			    strbufReply.append("&amp;");
		      break;

		      case '<':
			    strbufReply.append("&lt;");
		      break;

		     case '>':
			    strbufReply.append("&gt;");
		      break;

		     default:

		      // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so they are
		      // copied without escaping.
		      if ( Character.isLetterOrDigit( strIn.charAt(i) ) || strPunct.indexOf( strIn.charAt(i) ) != -1) 
		      {
		        strbufReply.append( strIn.charAt(i) );
		      }				
		      else
		      {
		        strbufReply.append("&#x");
                String strHexStr = Integer.toHexString(strIn.charAt(i));
 		        // The hex code is padded to at least two digits. For example, a tab becomes
 		        // "&#x09;" and a newline becomes "&#x0A;".
 		        if (strHexStr.length() == 1)
                  strbufReply.append( "0" + strHexStr.toUpperCase() );
                else
                  strbufReply.append( strHexStr.toUpperCase() );
                strbufReply.append(";");
		      }
		  break;
	      }
      }

      return strbufReply.toString();
    }


    /** Generic method for reading a string directly from a datafile.  Reads
      * length bytes, i.e. length / 2 characters.
      */
    public static String readString(DataInputStream istmTestData, int length) 
      throws IOException 
    {
		StringBuffer strBuf;
		char c;

		int len;

		strBuf = new StringBuffer("");

		/* Read in the buffer */
		len = length / 2;
		while (len-- > 0) 
		{
			c = istmTestData.readChar();
			strBuf.append(c);
		}
				
		return new String(strBuf);
	}


            
	/** Appends a string to the results */
	public static void appendString(StringBuffer strBuf, String str, boolean verbose)
	{
		// When verbose is set, everything added to the results is also echoed to the console.
		if (verbose)
			System.out.print(str);

    	strBuf.append(str);
	}
	
	public String getRandomPageNumber(String strPage)
	{
		for( int i = 0; i < iNumPages; i++ )
		{
			// Returns the page's 1-based position among the selected pages, or "" when the page is
			// not found. The name match ignores case.
			if( arrTestPages[i].strPageName.equalsIgnoreCase( strPage ) )
				return String.valueOf( i + 1 );
		}
		return "";
	}

	public String getRandomSectPageNumber(int iSectionId, String strPage)
	{
		int iSectionNumber = 0;
		// The count includes only pages of the given section up to and including the match. A
		// match on a page from another section returns the count so far.
		for( int i = 0; i < iNumPages; i++ )
		{
			if( arrTestPages[i].iSectionId == iSectionId )
				iSectionNumber++;
	
			if( arrTestPages[i].strPageName.equalsIgnoreCase( strPage ) )
				return String.valueOf( iSectionNumber );
		}
		return "";
	}

	public int findTestPage (String strPage)
  	{
      for (int i=0; i < iNumPages; i++)
      {
        if (arrTestPages[i].strPageName.equalsIgnoreCase(strPage))
          return i;
      }
          
      return -1;
  	}

	public String getPrevTestPage (String strPage)
  	{
      int idx = findTestPage(strPage);

	  // From the first page, strPrevPage is returned. For a page that is not found, the last page
	  // is returned. For an empty test, the result is null.
	  if (idx > 0)
        idx--;
      else if (idx == 0)
        return strPrevPage;
      else
        idx = iNumPages - 1;

       if (idx >= 0 && idx < iNumPages)
      	return arrTestPages[idx].strPageName;
       else
      	return null;
  	}

	public String getNextTestPage (String strPage)
  	{
      int idx = findTestPage(strPage);
    
      // For a page that is not found, the first page is returned. For the last page, the index
      // moves past the end, so the result is null.
      if (idx > -1 && idx < iNumPages)
      	idx++;
      else
      	idx = 0;

      if (idx >= 0 && idx < iNumPages)
      	return arrTestPages[idx].strPageName;
      else
      	return null;
  	}

    public String getRandomPage( String strPage)
    {
		int len = strPage.length();
	
      	for (int idx=0; idx < iNumPages; idx++)
      	{
			// The argument is treated as a case-insensitive prefix, and the first matching page in
			// the current order wins.
			if (arrTestPages[idx].strPageName.regionMatches(true, 0, strPage, 0, len))
			{																
		  		return arrTestPages[idx].strPageName;
			}
      	}  

      return null;
    }

    protected String getVariableSubmitName(int i, Variable variables[])
    {
		String strPrefix = "";
        // A leading "var" is removed, ignoring case, only when something follows it. For example,
        // "VarScore" is submitted as "Score", and "var" stays "var".
        if (variables[i].strVarName.length() > 3) // Take off a var prefix
	    {
	      strPrefix = variables[i].strVarName.substring(0, 3);
	      if (strPrefix.equalsIgnoreCase("var")) 
		  {
		    return variables[i].strVarName.substring(3);
		  }
	    }

		return variables[i].strVarName;
	}


    protected String getVariableSubmitValue(int i, Variable variables[])
    {
        if (variables[i].strVarValue.length() > 7) 
		{
			String strPrefix = variables[i].strVarValue.substring(0, 7);

			// Values with one of these format prefixes are submitted as the text after the first
			// "|". For example, "~~f=1~~abc|42" gives "42". With no "|", the whole value is
			// returned.
			if (strPrefix.equalsIgnoreCase("~~f=1~~") || 
				strPrefix.equalsIgnoreCase("~~f=2~~") || 
				strPrefix.equalsIgnoreCase("~~f=4~~"))
			{
				/* If the variable is a format specifier, submit just the data, 
				 * which is any part of the string after the first "|" */
                
				int ix = variables[i].strVarValue.indexOf('|');

				return variables[i].strVarValue.substring(ix+1);
			}
			else if (variables[i].strVarValue.equalsIgnoreCase("~~~null~~~"))
				return "";
        }

		return variables[i].strVarValue;
	}

	protected String getVariableMacroValue(String strMacro, int iNumVariables, 
		Variable variables[])
	{
    // Check whether a macro was just specified in the variable field.
    int ix = strMacro.length();
	  
		// The shortest form handled is "Var(x)", which has 6 characters. For example, "VAR(Email)"
		// looks up the variable named "Email", ignoring case.
		if (ix > 5)
    {
	  	String strMacroBegin = strMacro.substring(0,4);
	  	String strMacroName = strMacro.substring(4, ix-1);
	  	String strMacroEnd = strMacro.substring(ix-1);
	      
			if (strMacroBegin.equalsIgnoreCase("Var(") &&
		    strMacroEnd.equalsIgnoreCase(")"))
			{		
				for (ix = 0; ix < iNumVariables; ix++)
				{
      	  	if (variables[ix].strVarName.equalsIgnoreCase(strMacroName))
						{
							return getVariableSubmitValue(ix, variables);	       
						}
					}
			}
		}

		// An unmatched macro name and plain text both come back unchanged.
		return strMacro;
  }

  /**
   * The bundle is loaded when the class initializes. If it is missing, a MissingResourceException
   * is thrown then, before any test can load.
   */
  static ResourceBundle webTestBundle = ResourceBundle.getBundle("WebTestBundle");

}
