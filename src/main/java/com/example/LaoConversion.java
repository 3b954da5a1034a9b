/*
 * Acts as a UNO protocol handler that converts the text of a document, word by word, wherever the
 * word is set in a font listed in FontType.dat. queryDispatch hands out this object only for the
 * cmdTest command of the com.example.laoconversion: protocol, and initialize stores the frame and
 * builds the ConversionController whose tables dispatch uses. dispatch asks for confirmation,
 * appends an end marker to the document, loads the font groups and walks a word cursor from the
 * start until it reaches the marker. Listed-font words are converted and given the new complex
 * font, and the marker is removed at the end, also after an error.
 */
package com.example;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.text.XWordCursor;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class LaoConversion extends WeakBase
   implements XServiceInfo,
              XDispatchProvider,
              XInitialization ,
              XDispatch
{

    private final XComponentContext m_xContext;
    private XFrame m_xFrame;
    /**
     * Registration name, also matched in __getComponentFactory.
     */
    private static final String m_implementationName = LaoConversion.class.getName();
    /**
     * The single service offered, which registers this component as a protocol handler.
     */
    private static final String[] m_serviceNames = {
        "com.sun.star.frame.ProtocolHandler" };
    /**
     * Word cursor over the document, shared by dispatch, nextWord and removeDot; it is the same
     * cursor object as the model cursor created in dispatch.
     */
    private XWordCursor xWord;
   private String strPhrase="";
   /**
    * Incremented on each word step and reset to 0 when a pass ends.
    */
   private int countPhrase=0;
   /**
    * Document text, kept so removeDot can reach its end.
    */
   private XText text=null;
   /**
    * Created once in initialize; dispatch builds it again if that attempt failed.
    */
   private ConversionController cc=null;
        private String result=null;
        /**
         * Old font name to Format, rebuilt from FontType.dat on each dispatch.
         */
        private Hashtable fontgroup;
        private File file;
        private  File directory;

    public LaoConversion( XComponentContext context )
    {
        m_xContext = context;
    }

    public static XSingleComponentFactory __getComponentFactory( String sImplementationName ) {
        XSingleComponentFactory xFactory = null;

        // Any other implementation name gets null, telling the loader this component does not
        // provide it.
        if ( sImplementationName.equals( m_implementationName ) )
            xFactory = Factory.createComponentFactory(LaoConversion.class, m_serviceNames);
        return xFactory;
    }

    public static boolean __writeRegistryServiceInfo( XRegistryKey xRegistryKey ) {
        return Factory.writeRegistryServiceInfo(m_implementationName,
                                                m_serviceNames,
                                                xRegistryKey);
    }

    // com.sun.star.lang.XServiceInfo:
    public  String getImplementationName() {
         return m_implementationName;
    }

    /**
     * Exact, case-sensitive match against the one service name.
     */
    public  boolean supportsService( String sService ) {
        int len = m_serviceNames.length;

        for( int i=0; i < len; i++) {
            if (sService.equals(m_serviceNames[i]))
                return true;
        }
        return false;
    }

    public  String[] getSupportedServiceNames() {
        return m_serviceNames;
    }


    public XDispatch queryDispatch(URL aURL, String sTargetFrameName,
                    int iSearchFlags) {
            // Only com.example.laoconversion:cmdTest is served by this object; every other URL
            // returns null, so the frame looks for another handler.
            if (aURL.Protocol.compareTo("com.example.laoconversion:") == 0) {
                if (aURL.Path.compareTo("cmdTest") == 0) {
                    return this;
                }
            }
            return null;
    }

    @Override
    public XDispatch[] queryDispatches(DispatchDescriptor[] seqDescriptors) {
        int nCount = seqDescriptors.length;
        // One entry per descriptor, in the same order, null wherever queryDispatch declines.
        XDispatch[] seqDispatcher =	new XDispatch[seqDescriptors.length];

        for (int i = 0; i < nCount; ++i) {
                seqDispatcher[i] = queryDispatch(seqDescriptors[i].FeatureURL,
                                seqDescriptors[i].FrameName, seqDescriptors[i].SearchFlags);
        }
        return seqDispatcher;

    }
    @Override
    public void initialize(Object[] object) throws com.sun.star.uno.Exception {
        try
        {
            // The controller reads the mapping files once; later initialize calls reuse it.
            if(cc==null)
            	cc=new ConversionController();

        }
        catch(Exception ex)
        {
            // A failed load is only reported here; cc stays null and dispatch retries the
            // construction.
            JOptionPane.showMessageDialog(null, "Error Here");
        }
        // The first argument is taken as the frame; dispatch reaches the document and the view
        // through it.
        if ( object.length > 0 ) {
            m_xFrame = UnoRuntime.queryInterface(
                XFrame.class, object[0]);
        }
    }


    @Override
    public void dispatch(URL aURL, PropertyValue[] aArguments) {
          if (aURL.Protocol.compareTo("com.example.laoconversion:") == 0) {
                if (aURL.Path.compareTo("cmdTest") == 0) {
                   
                    int getAnswer= JOptionPane.showConfirmDialog(null,"Lao Unicode Encoding will affect to your current document!\nPlease make sure you have saved or maked a copy of your current document; otherwise, it will be overridden.", "Lao Unicode Encoding (Lao PAN Localization "  , JOptionPane.YES_NO_OPTION);
                    // Any answer but Yes leaves the document untouched.
                    if (getAnswer == JOptionPane.YES_OPTION) {
                    XTextCursor xModelCursor = null;
                    JDialog frmProcess=null;
                    try {
                        XTextDocument xDoc = UnoRuntime.queryInterface(XTextDocument.class,  m_xFrame.getController().getModel());
                      text = xDoc.getText();
                          // marker appended so the word loop knows where the document ends
                          text.insertString(text.getEnd(), " endOfTextDoc .", false);
                         XTextViewCursorSupplier xViewCursorSupplier =
                        UnoRuntime.queryInterface(
                             XTextViewCursorSupplier.class, m_xFrame.getController());

                        XTextViewCursor xViewCursor = xViewCursorSupplier.getViewCursor();
                        XText xDocumentText = xViewCursor.getText();
                        // The model cursor starts at the view cursor and is then moved to the
                        // document start, so the pass covers the whole text wherever the user's
                        // cursor was.
                        xModelCursor = xDocumentText.createTextCursorByRange( xViewCursor.getStart());
                        xModelCursor.gotoStart(true);
                        

                        // xWord is the same cursor seen through XWordCursor; gotoStart(false)
                        // collapses it at the start and gotoNextWord(true) selects the first word.
                        xWord = UnoRuntime.queryInterface(XWordCursor.class, xModelCursor);
                        xWord.gotoStart(false);
                        xWord.gotoNextWord(true);
                        strPhrase = xWord.getString();
                        
                         String getOOFont="";
                            boolean checkFirst = true;
                           // Font groups are read before the first word is checked; a missing
                           // FontType.dat ends the pass in the catch block, after the marker was
                           // already added.
                           CreateHashtableForFontgroup();
                    // The appended marker makes sure a word reading endOfTextDoc exists, so the
                    // loop stops there; the comparison ignores case and surrounding spaces.
                    while (!(xWord.getString().trim()).equalsIgnoreCase("endOfTextDoc")) {
                               
                                 // Selections that are empty or only whitespace, such as gaps
                                 // between words or empty paragraphs, are stepped over.
                                 while (xWord.getString().trim().equals("")) {
                                    nextWord();
                                }
                                if (!(xWord.getString().trim().equals(""))) {
                                    XPropertySet xCursorProps = UnoRuntime.queryInterface(XPropertySet.class, xWord);
                                    float fontSize=-1.0f;
                                    long fontColor=-1;
                                    float  fontBold=-1.0f;
                                    short underline=-1;
                                    long  italic=-1;
                                      strPhrase = xWord.getString();
                                    // The font of the selected word decides whether it is
                                    // converted; CharHeight is kept only when it comes back as a
                                    // Float.
                                    getOOFont= String.valueOf(xCursorProps.getPropertyValue("CharFontName"));
                                      Object obj=xCursorProps.getPropertyValue("CharHeight");
                                    if(obj instanceof Float)
                                    {
                                       fontSize= (Float)obj;
                                    }

                                    // Example: with the FontType.dat line "FontA=FontB=1.0=2", a
                                    // word in FontA is converted with the second mapping table and
                                    // gets FontB as its complex font.
                                    if(CheckLaoFont(getOOFont.trim() ))
                                    {

                                    	Format fm=(Format) fontgroup.get(getOOFont);
                                        if(cc==null){
                                            JOptionPane.showMessageDialog(null, "Coversion Controller not Initialized");
                                            cc=new ConversionController();
                                        }
                                            // strPhrase holds the selected word together with its
                                            // spacing, so spaces and other unmapped characters
                                            // pass through unchanged.
                                            result= cc.conversion(strPhrase,fm.group);

                                    // xWord selects the replaced text afterwards, so nextWord goes on
                                    // from its end.
                                    xWord.setString(result);

                                                        // Only the complex-script font and height are set;
                                                        // the Western font name on the text is left as it
                                                        // was.
                                                        xCursorProps.setPropertyValue("CharFontNameComplex", fm.newfont);
                                                        if(fontSize!=-1)
                                                        xCursorProps.setPropertyValue("CharHeightComplex", fontSize);
                                                         
                                                          
                                                         nextWord(xWord);


                                      }//if Lao Font
                                    else 
                                    {
                                         // Words in unlisted fonts keep their text; only their
                                         // height is copied to the complex-script height.
                                         if(fontSize!=-1)
                                          xCursorProps.setPropertyValue("CharHeightComplex", fontSize);
                                         
                                         if(fontColor!=-1)
                                          xCursorProps.setPropertyValue("CharColor", fontColor);
                                         
                                         if(fontBold!=-1)
                                          xCursorProps.setPropertyValue("CharWeight", fontBold);
                                         
                                         if(underline!=-1)
                                          xCursorProps.setPropertyValue("CharUnderline", underline);
                                         
                                         if(italic!=-1)
                                          xCursorProps.setPropertyValue("CharPosture", italic);  
                                             nextWord(xWord);
                                    }//Else

                                    
                                }//outer if
                            
                              // The progress dialog appears after the first word has been handled
                              // and stays up until the loop ends.
                              if(checkFirst)
                           {
                                     frmProcess = new JDialog();
                                     JPanel MP = new JPanel();
                                    MP.setLayout(new GridLayout(2,1));
                                    JLabel lblMessage = new JLabel("         Lao Encoding is processing.");
                                    MP.add(lblMessage);
                                    MP.add(new JLabel("         Please wait ..."));
                                    frmProcess.getContentPane().add(MP);
                                    frmProcess.setTitle("Lao PAN Localization "  );
                                    frmProcess.setSize(300, 100);
                                    frmProcess.setResizable(false);
                                    frmProcess.setAlwaysOnTop(true);
                                    Toolkit kit = Toolkit.getDefaultToolkit();
                                    Dimension d = kit.getScreenSize();
                                    int w = d.width;
                                    int h = d.height;
                                    // Centres the 300 by 100 dialog; on a 1920 by 1080 screen it
                                    // sits at (810, 490).
                                    frmProcess.setLocation((w - 300) / 2, (h - 100) / 2);
                                    frmProcess.setVisible(true);
                                    checkFirst = false;

                            }
                          }//While
                       

                            countPhrase=0;// reset
                             // frmProcess stays null when the loop body never ran.
                             if (frmProcess != null) {
                                    frmProcess.setVisible(false);
                                    frmProcess.removeAll();
                                    frmProcess.dispose();
                            }//IF


                            removeDot(xModelCursor);//remove the end marker




                         JOptionPane.showMessageDialog(null, "Encoding is completed!", "Lao PAN  Localization ", JOptionPane.INFORMATION_MESSAGE);
                    }//try
                    catch (Exception ex) {
                            if (frmProcess != null)
                                frmProcess.dispose();
                            // The error is shown and logged; words converted before it keep their
                            // new text.
                            JOptionPane.showMessageDialog(null, "Error Here");
                            Logger.getLogger(LaoConversion.class.getName()).log(Level.SEVERE, null, ex);
                            // the end marker is taken out again, as on the normal path
                            if (xModelCursor != null)
                                removeDot(xModelCursor);
                        }
                }//Answer
             }
        }
    }//dispatch
 
    // Goto Next Word
    public void nextWord()
   {
         // countPhrase counts the words passed; the next word is selected from the end of the current
         // one, since a conversion changes how many words stand before it.
         countPhrase++;
        xWord.collapseToEnd();
         xWord.gotoNextWord(true);
    }///nextWord

     /**
      * Same step as nextWord(), moving the xWord field.
      */
     public void nextWord(XWordCursor word)
   {
         countPhrase++;
        xWord.collapseToEnd();
         xWord.gotoNextWord(true);
    }///nextWord

     public void removeDot(XTextCursor xtextC)
     {
           // gotoRange with false collapses the cursor at the text end; since xWord is the same
           // cursor, it now stands after the marker.
           xtextC.gotoRange(text.getEnd(), false);
           // Each backward step selects from the current spot to the start of the previous word
           // and clears that selection, once for each word of the marker.
           xWord.gotoPreviousWord(true);
           xWord.setString("");
           xWord.gotoPreviousWord(true);
           xWord.setString("");
    }//removeDot

/**
 * Accepts names ending in .dat, the same test as the top-level TXTFilter1.
 */
class TXTFilter1 implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".dat");
    }
}

    /**
     * No status is ever reported, so registered listeners receive no updates.
     */
    @Override
    public void addStatusListener(XStatusListener xControl, URL aURL) {
    }

    @Override
    public void removeStatusListener(XStatusListener xControl, URL aURL) {
    }

     
         /**
          * Key is the old font name. If FontType.dat is on neither drive or cannot be read, the
          * IOException is printed and thrown on, so dispatch reports the error.
          */
         private void CreateHashtableForFontgroup() throws IOException {
        // A fresh table on each call, so edits to FontType.dat take effect on the next dispatch.
        fontgroup = new Hashtable();
        String strLine="";
        BufferedReader in = null;
        try {
                File textfile= new File("C:/Program Files/Lao OpenOffice Plugin/Mapping/FontType.dat");
                
                // Same C: then D: lookup as the mapping folder; if neither file exists, the
                // FileInputStream below throws FileNotFoundException.
                if(!textfile.exists())
                {
                    textfile = new File("D:/Program Files/Lao OpenOffice Plugin/Mapping/FontType.dat");
                }

                
                FileInputStream FIStream = new FileInputStream(textfile);
               // The file is decoded as UTF-8.
               InputStreamReader input = new InputStreamReader(FIStream,"utf8");
                in = new BufferedReader(input);

                // each line: oldFont=newFont=sizeFactor=group ; '#' starts a comment line
                while ((strLine = in.readLine()) != null) {
                    String[] res=null;
                    // Lines of one character or none, and lines starting with '#', are skipped.
                    if(strLine.length()>1)
                    {
                    	 if(strLine.charAt(0)!='#'){
                    	// Fields are trimmed; fewer than four fields, or a factor or group that
                    	// does not parse, stops the read with a runtime exception.
                    	res = strLine.split("=");
                    	double d=Double.parseDouble(res[2].trim());
                    	int G=Integer.parseInt(res[3].trim());
                    	// A later line for the same old font replaces the earlier Format.
                    	fontgroup.put(res[0].trim(),new Format(res[0].trim(),res[1].trim(),d,G));//Key is old font and content is newfont, factor and group
                    }//if # container
                	}//if
                }//While
        }///Try
            catch (IOException e) {
                e.printStackTrace(System.err);
                throw e;
            }
            finally {
                // Closes the reader on success and on error; in is null only when opening failed.
                if (in != null)
                    in.close();
            }
    }//CreateFontgroup

      /**
       * Exact, case-sensitive lookup of the already trimmed name among the FontType.dat keys.
       */
      public boolean  CheckLaoFont(String oldfont)
      {
    	  if(fontgroup.containsKey(oldfont))
    		  return true;
    	  else
    	  return false;
      }
}
