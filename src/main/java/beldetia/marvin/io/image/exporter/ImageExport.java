/*
 * Renders a molecule as an image, driven by a text option string. open resets every display
 * setting to its default, parses the options through the supermodule with parseOption handling
 * each option, and then fills in a missing width or height, or the 200-pixel default. convert then
 * runs preconvert to get a possibly copied, 2D-cleaned molecule and initPainter to load the
 * settings into a MolPainter and work out the image dimension. Next, makeImage gets a blank image
 * from a dynamically loaded module, and paint draws on it. The option fields are the state shared
 * by parsing and painting, so open must run before any conversion.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.ColorParser;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.ImageExportIface;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Molecule Image Exporter.
 */
public class ImageExport 
              extends MolExportModule
              implements ImageExportIface
    {
    /**
     * The default screen size of a molecule projection.
     */
    protected final int DEFAULT_SIZE = 200;
    /**
     * Background color, or <code>null</code> if no background color was
     * specified.
     * @see #backgroundRgb
     */
    protected Color backgroundColor;

    /**
     * Whether to save the 'mrv' source of the molecule for the image.
     * False by default.
     */
    public boolean saveSource = false;

    /**
     * The 'mrv' source of the molecule whose image is being saved.
     */
    private String molSource = "";
    /**
     * ARGB background value, -1 (0xFFFFFFFF) after open. The '#' option sets it, initPainter may
     * reset it to -1 or to a transparent variant, and makeImage passes it to the image module, so
     * it must be final before makeImage runs.
     */
    private int  backgroundRgb;
    private boolean transparentBackground;
    /**
     * Requested pixel size, where -1 in either component means not given. After open a negative
     * width remains only when an explicit scale was given.
     */
    private Rectangle imageSize;
    /**
     * Explicit scale from the scale option, or -1 when the painter should fit the molecule into
     * imageSize.
     */
    private double scale;
    /**
     * Upper bound for the scale; 0 or any non-positive value means no cap.
     */
    private double maxScale = 0;
    /**
     * Index into DispOptConsts.IMPLICITH_LEVELS, or -1 so that initPainter uses 2.
     */
    private int    implicitHLevel;
    /**
     * Already shifted left by 6 so it can be ORed straight into the packed display options; -1
     * means unset, and initPainter then uses 64.
     */
    private int    colorScheme;
    /**
     * Set by either form of the setcolors option; it turns on the 0x100 bit in the packed display
     * options.
     */
    private boolean customSetColors;
    /**
     * Index into RENDERING_STYLES shifted left by 17, or -1 for none.
     */
    private int    renderingStyle;
    private double  atomSize;
    private double  bondWidth;
    private double  wireThickness;
    private double  stickThickness;
    private double  ballRadius;
    private boolean antialias;
    private boolean mdlDownWedge;
    private boolean atomMappingVisible;
    private boolean atomNumbersVisible; 
    private boolean atomPropertiesVisible;  
    private boolean valencePropertyVisible;
    private boolean ligandErrorVisible;
    private boolean atomSymbolsVisible;
    private boolean lonePairsVisible; 
    private boolean ezVisible;
    /**
     * Index into RS_OPTIONS shifted left by 14; 0 by default.
     */
    private int chiralSupport;
    /**
     * Index into ANYBOND_STYLES shifted left by 21; 0 by default.
     */
    private int anyBondStyle;
    /**
     * Colors indexed by set number, 0 to 63, filled by the setcolors: option. Each array is null
     * when that option was not given, and initPainter skips null slots.
     */
    private Color[] atomSetColors;
    private Color[] bondSetColors;
    private Color[] labelSetColors;
    private boolean lonePairsAutoCalc;
    /**
     * Index into CARBON_VIS_STYLES shifted left by 28.
     */
    private int carbonVisStyle;
    private boolean grinvVisible;
    private boolean bondLengthVisible;

    private boolean valenceErrorVisible;
    private boolean absLabelVisible;
    /**
     * Font from the atomFont: option when its text contains a hyphen; when null, initPainter never
     * calls setBaseFont.
     */
    private MFont baseFont;
    private boolean rGroupsVisible;
    private String ligandOrderVisibility;
    private String coordBondStyle;
    private String coordBondStyleMulticenter;
    private boolean lonePairsAsLine;
    private boolean chargeWithCircle;
    private boolean oneLetterPeptideDisplay;
     
    
    /**
     * Opens the exporter: resets all options to their defaults, then parses
     * the given options.
     */
	@Override
	public Object open(String format, MPropertyContainer module) throws MolExportException {
		// Every option is reset here so a second open on the same exporter does not inherit
		// settings from an earlier option string.
		imageSize = new Rectangle(-1,-1);
    	scale = -1;
    	maxScale = 0;
    	backgroundRgb = -1;
    	backgroundColor = null;
    	implicitHLevel = -1;
    	colorScheme = -1;    	
    	customSetColors = false;
    	renderingStyle = -1;    	
    	atomSize = 0.4;
    	bondWidth = 0.18;        
        wireThickness = 0.064;
        stickThickness = 0.1;  
        ballRadius = 0.5;        
    	transparentBackground = false;
    	antialias = true;
    	mdlDownWedge = true;
    	atomMappingVisible = false;
    	atomNumbersVisible = false; 
    	atomPropertiesVisible = false;  
    	valencePropertyVisible = false;
    	ligandErrorVisible = false;
    	atomSymbolsVisible = true;
    	lonePairsVisible = false; 
    	ezVisible = false;
    	chiralSupport = 0;
    	anyBondStyle = 0;
    	atomSetColors = null;
    	bondSetColors = null;
    	labelSetColors = null;
    	lonePairsAutoCalc = true;
    	// 268435456 equals 1 << 28, the same value the cv_ option produces for index 1 of
    	// CARBON_VIS_STYLES.
    	carbonVisStyle = 268435456;
    	grinvVisible = false;
    	bondLengthVisible = false;

    	valenceErrorVisible = false;
    	absLabelVisible = false;
    	baseFont = null;
    	rGroupsVisible = true;
    	ligandOrderVisibility = "showOnlyWithDefinition";
    	coordBondStyle = "arrow";
    	coordBondStyleMulticenter = "hashed";
    	lonePairsAsLine = false;
    	chargeWithCircle = false;
    	oneLetterPeptideDisplay = false;
    	
    	// Options are parsed only after the defaults above are set, so parsed values overwrite
    	// them.
    	super.open(format, module);
    	Rectangle size = imageSize;
    	// Example: "w300" gives 300x300 and "h150" gives 150x150. With neither size but "scale20",
    	// both stay -1 and initPainter sizes the image from the painted bounds; with none of these
    	// options the image is 200x200.
    	if (size.width < 0 && size.height >= 0)
    		{
    		size.width = size.height;
    		}
    	if (size.height < 0 && size.width >= 0)
    		{
    		size.height = size.width;
    		}
    	if (size.width < 0 && scale < 0)
    		{ 
    		size.height = DEFAULT_SIZE; 
    		size.width = DEFAULT_SIZE; 
    		}
    	return null;
	}

    /**
     * Parses a single option. This implementation processes all options
     * including supermodule options and the <i>w</i>, <i>h</i> and
     * <i>#</i> (background color) options. In the case of a failed
     * parse an <code>IllegalArgumentException</code> is thrown.
     */
    @Override
    protected int parseOption(String s, int pos) throws IllegalArgumentException
        {
        // The option word runs up to the first space, comma, newline, carriage return or tab. For
        // "w300,transbg" starting at 0, opt is "w300".
        int posLim = pos;
        while (posLim < s.length() && " ,\n\r\t".indexOf(s.charAt(posLim)) < 0)
            {
            posLim++;
            }
        String opt = s.substring(pos, posLim);
        int ind;
        int next;
        if (opt.startsWith("H_"))
            {
            // An unknown H_ level leaves pos unchanged, so the option counts as not consumed by
            // this method.
            ind = findArrayIndex(opt.substring(2), DispOptConsts.IMPLICITH_LEVELS);
            if (ind >= 0)
                {
                implicitHLevel = ind;
                pos += opt.length();
                }
            return pos;
            }
        else if ((ind = findArrayIndex(opt, DispOptConsts.COLOR_SCHEMES)) >= 0)
            {
            // Example: color scheme index 2 is stored as 2 << 6 = 128.
            colorScheme = (ind >= 0) ? (ind << 6) : -1;
            pos += opt.length();
            return pos;
            }
        else if ((ind = findArrayIndex(opt, DispOptConsts.RENDERING_STYLES)) >= 0)
            {
            // Example: rendering style index 1 is stored as 1 << 17 = 131072.
            renderingStyle = (ind >= 0) ? (ind << 17) : -1;
            pos += opt.length();
            return pos;
            }
        
        else if(opt.startsWith("setcolors:")){
        	customSetColors = true;
        	// The text after "setcolors:" is split on ':' into alternating set tokens and color
        	// tokens. For example "setcolors:a1:X:b2:Y" puts the color ColorParser reads from X
        	// into atomSetColors[1] and the one from Y into bondSetColors[2].
        	MStringTokenizer tok = new MStringTokenizer(opt.substring("setcolors:".length()), ':',(char)0);
        	// All three arrays are replaced, so only the last setcolors: option's entries survive.
        	// A set number outside 0 to 63 fails with an array index exception, and a non-numeric
        	// one with NumberFormatException.
        	atomSetColors = new Color[64];
        	bondSetColors = new Color[64];
        	labelSetColors = new Color[64];
        	while (tok.hasMoreTokens()){
        		String token = tok.nextToken();
        		if (!token.startsWith("a")){
        			if(token.startsWith("b")){
        				int setNumber = parseSetIndex(token);
        				Color setColor = ColorParser.parseColor(tok.nextToken());
        				bondSetColors[setNumber] = setColor;
        				
        			}else if(token.startsWith("l")){
        				int setNumber = parseSetIndex(token);
        				Color setColor = ColorParser.parseColor(tok.nextToken());
        				labelSetColors[setNumber] = setColor;
        				
        			} else {
        				// Tokens starting with "a" go to the else branch below; a token starting
        				// with any letter other than a, b or l ends parsing with this exception.
        				throw new IllegalArgumentException("setcolors:"+token+" is neither an atom (a) nor a bond (b) set color"+
        											" definition");
        			}
        			
        		} else{
	        		int setNumber = parseSetIndex(token);
	        		Color setColor = ColorParser.parseColor(tok.nextToken());
	        		atomSetColors[setNumber] = setColor;
        		}
        	}
        	pos += opt.length();
        	return pos;
        } 
        else if ((next = nextOpt(s, pos, "setcolors")) > pos)
            {
            // The bare setcolors option only turns custom set colors on and leaves the color
            // arrays as they are.
            customSetColors = true;
            return next;
        }
        else if (opt.startsWith("chiral_"))
            {
            // "chiral_" is 7 characters long. The rest must exactly match an RS_OPTIONS entry, and
            // an unknown value throws rather than being left unconsumed.
            ind = -1;
            String str = opt.substring(7);
            for (int i = 0; i < DispOptConsts.RS_OPTIONS.length; i++)
                {
                if (DispOptConsts.RS_OPTIONS[i].equals(str))
                    {
                    ind = (i << 14);
                    break;
                    }
                }
            if (ind < 0)
                {
                throw new IllegalArgumentException("Bad chirality support value \""
                    + str + "\"");
                }
            chiralSupport = ind;
            pos += opt.length();
            return pos;
            }
        else if (opt.startsWith("anybond_"))
            {
            // Same scheme as chiral_, with the matching index shifted left by 21.
            ind = -1;
            String str = opt.substring("anybond_".length());
            for (int i = 0; i < DispOptConsts.ANYBOND_STYLES.length; i++)
                {
                if (DispOptConsts.ANYBOND_STYLES[i].equals(str))
                    {
                    ind = (i << 21);
                    break;
                    }
                }
            if (ind < 0)
                {
                throw new IllegalArgumentException("Bad any bond style value \""
                    + str + "\"");
                }
            anyBondStyle = ind;
            pos += opt.length();
            return pos;
            }
        else if (opt.startsWith("downwedge_"))
            {
            // Only the two exact values mdl and daylight are accepted.
            String str = opt.substring("downwedge_".length());
            if (str.equals("mdl"))
                {
                mdlDownWedge = true;
                }
            else if (str.equals("daylight"))
                {
                mdlDownWedge = false;
                }
            else
                {
                throw new IllegalArgumentException("Bad down wedge style value \""
                    + str + "\"");
                }
            pos += opt.length();
            return pos;
            }
        else if (opt.startsWith("maxscale"))
            {
            try
                {
                // Unlike scale, zero or negative values are accepted here; initPainter ignores
                // them, so they mean no cap.
                maxScale = Double.valueOf(opt.substring("maxscale".length()));
                pos += opt.length();
                return pos;
                }
            catch (NumberFormatException ex)
                {
                throw new IllegalArgumentException("Bad maxscale parameter \""
                    + opt.substring("maxscale".length()) + "\"");
                }
            }
        else if (opt.startsWith("scale"))
            {
            try
                {
                // The text after "scale" (5 characters) must parse to a positive double. A
                // non-number falls through the empty catch to the same exception as a non-positive
                // value, so "scale0" and "scaleX" both throw.
                double s1 = Double.valueOf(opt.substring(5));
                if (s1 > 0)
                    {
                    scale = s1;
                    pos += opt.length();
                    return pos;
                    }
                }
            catch (NumberFormatException ex)
                {
                }
            throw new IllegalArgumentException("Bad scale parameter \""
                + opt.substring(5) + "\"");
            }
        else if (opt.startsWith("atsiz"))
            {	
            try
            	{
                // Same positive-only rule as scale; 5 is the length of "atsiz".
                double s1 = Double.valueOf(opt.substring(5));
                if (s1 > 0)
                    {
                    atomSize = s1;
                    pos += opt.length();
                    return pos;
                    }
            	}
            catch (NumberFormatException ex)
            	{
            	}
            throw new IllegalArgumentException("Bad atom size (atsiz) parameter \""
                + opt.substring(5) + "\"");
            }
       else if (opt.startsWith("bondw"))
           {
           try
           	{
               // Same positive-only rule; 5 is the length of "bondw".
               double s1 = Double.valueOf(opt.substring(5));
               if (s1 > 0)
                   {
                   bondWidth = s1;
                   pos += opt.length();
                   return pos;
                   }
           	}
           catch (NumberFormatException ex)
           	{
           	}
           throw new IllegalArgumentException("Bad bond width (bondw) parameter \""
               + opt.substring(5) + "\"");
           }
        else if (opt.startsWith("wireThickness"))
            {
            // The numeric suffix starts after the full keyword, and the value must be positive, as
            // for the other size options.
            int optStringLen = "wireThickness".length();
            
            try
                {
                double s1 = Double.valueOf(opt.substring(optStringLen));
                if (s1 > 0)
                    {
                    wireThickness = s1;
                    pos += opt.length();
                    return pos;
                    }
                }
            catch (NumberFormatException ex)
                {
                }
            throw new IllegalArgumentException("Bad bond thickness in wireframe mode (wireThickness) parameter \""
                + opt.substring(optStringLen) + "\"");
            }
        else if (opt.startsWith("stickThickness"))
            {
            // Same positive-only parse, with the suffix after "stickThickness".
            int optStringLen = "stickThickness".length();
            
            try
                {
                double s1 = Double.valueOf(opt.substring(optStringLen));
                if (s1 > 0)
                    {
                    stickThickness = s1;
                    pos += opt.length();
                    return pos;
                    }
                }
            catch (NumberFormatException ex)
                {
                }
            throw new IllegalArgumentException("Bad stick diamater for ball and stick mode (stickThickness) parameter \""
                + opt.substring(optStringLen) + "\"");
            }
        else if (opt.startsWith("ballRadius"))
            {
            // Same positive-only parse, with the suffix after "ballRadius".
            int optStringLen = "ballRadius".length();
            
            try
                {
                double s1 = Double.valueOf(opt.substring(optStringLen));
                if (s1 > 0)
                    {
                    ballRadius = s1;
                    pos += opt.length();
                    return pos;
                    }
                }
            catch (NumberFormatException ex)
                {
                }
            throw new IllegalArgumentException("Bad ball radius for ball and stick mode (ballRadius) parameter \""
                + opt.substring(optStringLen) + "\"");
            }
        else if ((next = nextOpt(s, pos, "transbg")) > pos)
            {
            // Flag options from here on use the supermodule's nextOpt. The code treats a returned
            // position greater than pos as a match and returns that position in place of pos.
            transparentBackground = true;
        	return next;
            }
        else if ((next = nextOpt(s, pos, "noantialias")) > pos)
            {
            antialias = false;
        	return next;
            }
        else if ((next = nextOpt(s, pos, "amap")) > pos)
            {
            atomMappingVisible = true;
            return next;
            }
        else if ((next = nextOpt(s, pos, "noatsym")) > pos)
            {
            atomSymbolsVisible = false;
            return next;
            }
        else if ((next = nextOpt(s, pos, "anum")) > pos)
            {
            atomNumbersVisible = true;
            return next;
            }
        else if ((next = nextOpt(s, pos, "aprop")) > pos)
            {
        	atomPropertiesVisible = true;
            return next;
            }
		else if ((next = nextOpt(s, pos, "valprop")) > pos)
			{
			valencePropertyVisible = true;
			return next;
			}
        else if ((next = nextOpt(s, pos, "liganderr")) > pos)
            {
        	ligandErrorVisible = true;
            return next;
            }
        else if ((next = nextOpt(s, pos, "lpexpl")) > pos)
            {
        	// lpexpl is tested before lp and turns off automatic lone pair calculation rather than
        	// showing lone pairs.
        	lonePairsAutoCalc = false;
            return next;
            }
        else if ((next = nextOpt(s, pos, "lp")) > pos)
            {
        	lonePairsVisible = true;
            return next;
            }
        else if ((next = nextOpt(s, pos, "ez")) > pos)
            {
        	ezVisible = true;
            return next;
        	}

        else if ((next = nextOpt(s, pos, "grinvVisible")) > pos)
            {
        	grinvVisible = true;
            return next;
            }
        else if ((next = nextOpt(s, pos, "bondLengthVisible")) > pos)
            {
        	bondLengthVisible = true;
        	return next;
            }
        else if ((next = nextOpt(s, pos, "valenceErrorVisible")) > pos)
            {
        	valenceErrorVisible = true;
            return next;
            }
        else if ((next = nextOpt(s, pos, "absLabelVisible")) > pos)
            {
            absLabelVisible = true;
            return next;
            }
        else if ((next = nextOpt(s, pos, "noRGroups")) > pos)
            {
        	rGroupsVisible = false;
            return next;
            }
        else if (opt.startsWith("atomFont:"))
            {
            // pos moves past the word while tmp keeps that position. A following space means the
            // font name goes on, so pos is advanced to the next comma, newline, carriage return or
            // tab, with spaces included.
            int tmp = pos += opt.length();
            // a font name may contain spaces: read up to the next separator
            if (pos < s.length() && s.charAt(pos) == ' ')
                {
                pos = tmp;
                while (pos < s.length()
                    && ",\n\r\t".indexOf(s.charAt(pos)) < 0)
                    {
                    pos++;
                    }
                }
            // 9 is the length of "atomFont:". Example: "atomFont:Sans Serif-12,w300" gives opt
            // "atomFont:Sans"; the scan then stops at the comma and str becomes "Sans Serif-12".
            String str = s.substring(tmp - opt.length() + 9, pos);
            // Only text containing a hyphen builds an MFont; any other text clears a font set by
            // an earlier atomFont: option.
            if (str.indexOf("-") >= 0)
                {
                baseFont = new MFont(str);
                }
            else
                {
                baseFont = null;
                }
            return pos;
            }
        else if (opt.startsWith("cv_"))
            {
            ind = -1;
            String str = opt.substring(3);
            for (int i = 0; i < DispOptConsts.CARBON_VIS_STYLES.length; i++)
                {
                if (DispOptConsts.CARBON_VIS_STYLES[i].equals(str))
                    {
                    // Example: index 1 gives 1 << 28, the same value open uses as the default.
                    ind = (i << 28);
                    break;
                    }
                }
            if (ind < 0)
                {
                throw new IllegalArgumentException("Incorrect carbon visibility style value \""
                    + str + "\"");
                }
            carbonVisStyle = ind;
            pos += opt.length();
            return pos;
            }
        else if (opt.startsWith("ligandOrderVisibility_"))
            {
        	String str = opt.substring("ligandOrderVisibility_".length());
        	// "withDef" in any letter case is expanded; any other value is stored without
        	// checking.
        	if(str.equalsIgnoreCase("withDef")){
        		str = "showOnlyWithDefinition";
        	}
        	
        	ligandOrderVisibility = str;
            pos += opt.length();
            return pos;  
            }
        else if (opt.startsWith("coordBondStyle_"))
            {
        	String str = opt.substring("coordBondStyle_".length());
        	// Any value other than solid (in any case) becomes arrow, so a misspelled style falls
        	// back instead of failing.
        	if(!str.equalsIgnoreCase("solid")){
        		str = "arrow";
        	}
        	coordBondStyle = str.toLowerCase();
            pos += opt.length();
            return pos;  
            }
        else if (opt.startsWith("coordBondStyleAtMulticenter_"))
            {
        	String str = opt.substring("coordBondStyleAtMulticenter_".length());
        	// Same fallback as coordBondStyle_, but to hashed.
        	if(!str.equalsIgnoreCase("solid")){
        		str = "hashed";
        	}
        	coordBondStyleMulticenter = str.toLowerCase();
            pos += opt.length();
            return pos;  
            }
        else if(opt.equals("lonePairsAsLine")){
        	lonePairsAsLine = true;
        	return pos += opt.length();
        } 
        else if(opt.equals("chargeWithCircle")){
        	chargeWithCircle = true;
        	return pos += opt.length();
        } else if(opt.equals("oneLetterPeptideDisplay")){
        	oneLetterPeptideDisplay = true;
        	return pos += opt.length();
        } 
        else
            {
            // Anything not recognised above goes to the supermodule first. Only when it consumes
            // nothing are the w, h and # forms tried, and since named options are checked earlier,
            // "wireThickness" never reaches the w case.
            int newpos = super.parseOption(s, pos);
            if (newpos != pos)
                {
                return newpos;
                }
            char firstChar = s.charAt(pos);

            if (firstChar == 'w')
                {
                // Only decimal digits are read after w; a bare "w" throws the missing-argument
                // exception from readLong.
                int tmppos = findEndInt(s, pos + 1);
                long value = readLong(s, pos + 1, tmppos, 10, "Image width (w)");
                if (value < 0)
                    {
                    throw new IllegalArgumentException("Negative image width (w)");
                    }
                else
                    {
                    pos = tmppos;
                    imageSize.width = (int) value;
                    }
                }
            else if (firstChar == 'h')
                {
                int tmppos = findEndInt(s, pos + 1);
                long value = readLong(s, pos + 1, tmppos, 10, "Image height (h)");
                if (value < 0)
                    {
                    throw new IllegalArgumentException("Negative image height (h)");
                    }
                else
                    {
                    pos = tmppos;
                    imageSize.height = (int) value;
                    }
                }
            else if (firstChar == '#')
                {
                // Counts the hex digits after '#'. Only 6 (RRGGBB) or 8 (AARRGGBB, alpha in the
                // top byte as java.awt.Color reads it) are accepted.
                int tmppos = findEndHex(s, pos + 1);
                long value = readLong(s, pos + 1, tmppos, 16, "Color");
                int nhex = tmppos - pos - 1;
                if (value < 0 || value > 0xFFFFFFFFL
                    || (nhex != 6 && nhex != 8))
                    {
                    throw new IllegalArgumentException("Invalid color specification \""
                        + s.substring(pos, tmppos) + "\"");
                    }
                else
                    {
                    // Example: "#FF0000" has 6 digits, so alpha 0xFF is ORed in, giving 0xFFFF0000
                    // and an opaque color. "#80FF0000" keeps alpha 0x80, and the Color is built
                    // with its alpha channel.
                    backgroundRgb = (int)(value & 0xFFFFFFFFL);
                    if( nhex == 6 )
	                    {
	                    backgroundRgb |= 0xFF000000;
	                    }
                    backgroundColor = new Color(backgroundRgb , (nhex != 6));
                    pos = tmppos;
                    }
                }
            }

        // When no form matched, pos is returned unchanged, meaning no characters were consumed.
        return pos;
        }

    /**
     * Doesn't modify format (returns format it was given).
     */
    public String modifyFormat(String format)
	    {
    	return format;
	    }

    /**
     * Doesn't do anything (return null).
     */
    public byte[] doExportImage(Object ooo, MProgressMonitor mpc)
	    throws MolExportException
	    {
	    return null;
	    }

    protected Object makeImage(Dimension d)
	    throws MolExportException
	    {
	    // Image creation is handed to the dynamically loaded CreateImage module; if the load
	    // returns null, that is reported as an export failure.
	    CallbackIface cb = (CallbackIface) MarvinModule.load(
		    "CreateImage", null);
	    if (cb == null)
		    {
		    throw new MolExportException("Cannot load CreateImage module");
		    }
	    // The module receives the dimension and the current backgroundRgb. Its result is used by
	    // paint either as a Graphics or as an Image.
	    Object[] args = new Object[2];
	    args[0] = d;
	    args[1] = backgroundRgb;
	    return cb.callback(null, args);
	    }

    /**
     * Returns the image of the specified <code>Molecule</code>.<br>
     * One of the <code>open()</code> methods must be invoked before calling
     * this method.
     * @param mol   a molecule to be drawn
     * @return      an image of the molecule
     */
    public Object convert(Molecule mol)
	    throws MolExportException
	    {
        // Order matters: initPainter computes the size and may rewrite backgroundRgb, which
        // makeImage then passes on, and paint draws with the painter initPainter configured.
        mol = preconvert(mol);
        MolPainter mp = new MolPainter(new MolPainterCommon());
        Dimension d = initPainter(mp, mol);

        // create the image
        Object o = makeImage(d);

        paint(mol, mp, o, d);

        return o;
	    }

    @Deprecated
    public MolImageSize getImageSize(Molecule mol, String params)
            throws MolExportException
        {
        // Unlike convert, these deprecated methods parse params themselves through open, after
        // preconvert has run; they set up only the painter and create no image.
        mol = preconvert(mol);
        open(params);
        MolPainter mp = new MolPainter(new MolPainterCommon());
        Dimension d = initPainter(mp, mol);
        // Returns the computed dimension together with the scale the painter ended up with.
        return new MolImageSize(d.width, d.height, mp.getScale());
        }

    @Deprecated
    public void drawMolecule(Graphics2D g, Molecule mol, String params)
            throws MolExportException
        {
        mol = preconvert(mol);
        open(params);
        MolPainter mp = new MolPainter(new MolPainterCommon());
        initPainter(mp, mol);

        // Draws through the document when the molecule has one and otherwise the bare molecule,
        // the same choice paint makes.
        MDocument doc = mol.getDocument();
        if (doc != null)
            {
            mp.paintDocument(g, doc, null);
            }
        else
            {
            mp.paintMolecule(g, mol);
            }
        }

    @Deprecated
    public void drawDocument(Graphics2D g, MDocument doc, String params)
            throws MolExportException
        {
        // The painter is sized and scaled from the main molecule graph, but the whole document is
        // drawn.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        mol = preconvert(mol);
        open(params);
        MolPainter mp = new MolPainter(new MolPainterCommon());
        initPainter(mp, mol);
        mp.paintDocument(g, doc, null);
        }
    
    /**
     * Sets the 'mrv' source of the structure whose image is being saved.
     */
    public void setMolSource(String s)
        {
        molSource = s;
        }
    
    /**
     * Returns the current 'mrv' source of the structure whose image is
     * being saved.
     */
    public String getMolSource()
        {
        return molSource;
        }
    
    protected Molecule preconvert(Molecule mo)
    	{
        // super.preconvert may return the caller's own object; the mol == mo checks below use this
        // to make a new object before changing anything.
        Molecule mol = super.preconvert(mo, false);
        
        // stores the mrv source of the structure if requested
        if (saveSource)
            {
            try
                {
                // The source is exported after the supermodule step but before Sgroup contraction
                // or cleaning.
                setMolSource(MolExporter.exportToFormat(mol, "mrv"));
                }
            catch (IOException e)
                {
                throw new IllegalArgumentException("The molecule source can not be added to the Image, structure can not be exported to mrv format. Please fix the structure, or disable source exporting to image with the \"nosource\".", e);
                }
            }
        else
            {
            // Resetting the source keeps an earlier conversion's mrv text from staying attached.
            setMolSource("");
            }
        
        // A reaction held in an RgMolecule without a document gets a new MDocument, and its
        // reaction arrow, fetched with getReactionArrow(true), gets type 0.
        if (mol.getDocument() == null && mol instanceof RgMolecule)
            {
            RgMolecule rgMol = (RgMolecule)mol;
            if (rgMol.getRoot() instanceof RxnMolecule)
                {
                new MDocument(rgMol);
                RxnMolecule rxn = (RxnMolecule)rgMol.getRoot();
                rxn.getReactionArrow(true).setType(0);
                }
            }
        if (mol.getSgroupCount() != 0)
            {
            // While the molecule is still the caller's object, a new one is taken from the
            // document's main molecule, or by cloning when there is no document. setGUIContracted
            // is then applied to the new object, not the argument.
            if (mol == mo)
            	{
            	MDocument doc = mo.getDocument();
            	mol = (doc != null) ? doc.cloneMainMolecule() : (Molecule)mo.cloneMolecule();
            	}
            mol.setGUIContracted(true);
            }
        // Molecules with fewer than 2 dimensions are cleaned to 2 dimensions before painting. The
        // same copy-first rule applies, and a molecule already copied in the Sgroup step is not
        // copied again.
        if (mol.getDim() < 2)
            {
            if (mol == mo)
            	{
            	MDocument doc = mo.getDocument();
            	mol = (doc != null) ? doc.cloneMainMolecule() : (Molecule)mo.cloneMolecule();
            	}
            Cleaner.clean(mol, 2, null);
            }
        return mol;
    	}

    protected void paint(Molecule mol, MolPainter mp, Object imgObj, Dimension d)
    	{
        // paint the image
        Graphics g;
        // The object from makeImage is either a Graphics already or an Image whose Graphics is
        // drawn on.
        if (imgObj instanceof Graphics)
            {
            g = (Graphics) imgObj;
            }
        else
            {
        	g = ((Image) imgObj).getGraphics();
            }
        MDocument doc = mol.getDocument();
    
        MolPainterCommon common = mp.getCommon();
        if (common != null)
    	    {
    	    // Set palette entries left unset in the document are filled using the painter
    	    // background, before drawing.
    	    common.fillUnsetSetPaletteInDoc(mol, mp.getBackground());
    	    }

        // With no clip, drawing is limited to the computed image rectangle.
        if (g.getClip() == null)
    	    {
    	    g.setClip(0, 0, d.width, d.height);
    	    }
        if (doc != null)
    	    {
    	    mp.paintDocument((Graphics2D)g, doc, null);
    	    }
        else
    	    {
    	    mp.paintMolecule((Graphics2D) g, mol);
    	    }
        // Only the Graphics taken from an image here is disposed; a caller's stays open.
        if (g != imgObj)
    	    {
    	    g.dispose();
    	    }
        }

    
    /**
     * This method is designed so that it can be called by subclasses.
     *
     * @param mol0 A Molecule object to be painted
     * @return Dimension object which defines the image dimension
     */
    protected final Dimension initPainter(MolPainter mp, Molecule mol0)
	    {
    	int i;
    	MolPainterCommon common = mp.getCommon();

        // set the background color
        Color backgroundColor = this.backgroundColor;
        if (backgroundColor == null)
    	    {
    	    // Without a '#' color the background is white with full alpha, since -1 is 0xFFFFFFFF.
    	    // With transbg the alpha is cleared, giving 0x00FFFFFF.
    	    backgroundRgb = -1;
    	    if(transparentBackground)
    		    {
    		    backgroundRgb &=0x00FFFFFF;
    		    }
    	    backgroundColor = new Color(backgroundRgb, true);
    	    }//fixing alpha settings
        else if(transparentBackground && backgroundColor.getTransparency()==Color.OPAQUE){
            // An opaque '#' color combined with transbg keeps its RGB but gets alpha 0;
            // backgroundRgb is updated to match, while the field set by the '#' option is left as
            // it is.
            backgroundColor = new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), 0);
            backgroundRgb = backgroundColor.getRGB();
        }
        mp.setBackground(backgroundColor);
    
        mp.setTransparent(transparentBackground);
        // All display options are packed into one int, each from its own bit position. The
        // defaults give 2 | 64 | 1024 | 0x4000000 | 268435456 = 335545410.
        int mpDispOpts = 0;
        mpDispOpts |= (implicitHLevel < 0) ? 2 : implicitHLevel;
        mpDispOpts |= (colorScheme < 0) ? 64 : colorScheme;
    
        mpDispOpts = (customSetColors) ? (mpDispOpts | 0x100)
			: (mpDispOpts & ~0x100);
	
        mpDispOpts |= (renderingStyle < 0) ? 0 : renderingStyle;
    
        mpDispOpts |= chiralSupport;
        mpDispOpts &= ~0x10000;
        mpDispOpts |= ezVisible ? 65536 : 0;
        mpDispOpts |= anyBondStyle;
        mpDispOpts |= carbonVisStyle;
    
        mpDispOpts |= 0x400;

        if(rGroupsVisible){
        	mpDispOpts |= 0x4000000;
        }

        // The 0x400 bit is set above and then cleared here, so only atomSymbolsVisible decides it.
        mpDispOpts &= ~0x400;
        mpDispOpts |= atomSymbolsVisible ? 1024 : 0;

        common.setDispopts(mpDispOpts, 879740355);
    
        common.setBondSpacing(bondWidth);
        
        common.setWireThickness(wireThickness);
        common.setStickThickness(stickThickness);
        common.setBallRadius(ballRadius);
        
		common.setDownWedge((mdlDownWedge)? "mdl" : "daylight");
		common.setAtomMappingVisible(atomMappingVisible);
		common.setAtomNumbersVisible(atomNumbersVisible);
		common.setAtomPropertiesVisible(atomPropertiesVisible);
		common.setValencePropertyVisible(valencePropertyVisible);
		common.setLigandErrorVisible(ligandErrorVisible);
		common.setLonePairsVisible(lonePairsVisible);
		common.setLonePairsAutoCalc(lonePairsAutoCalc);
		common.setGrinvVisible(grinvVisible);
		common.setLigandOrderVisibility(ligandOrderVisibility);
		common.setLigandErrorVisible(ligandErrorVisible);
		common.setCoordinateBondStyle(coordBondStyle);
		common.setCoordinateBondStyleAtMulticenter(coordBondStyleMulticenter);
		common.setLonePairsAsLine(lonePairsAsLine);
		common.setChargeWithCircle(chargeWithCircle);
		common.setPeptideDisplaySettings((oneLetterPeptideDisplay)? "1-letter" : "3-lettter");
     
		// The bond-length flag is applied in its own setDispopts call after the packed options,
		// with 8192 as both the value and the second argument.
		common.setDispopts((bondLengthVisible)? 8192 : 0, 8192);
		// setErrorVisible is called only when valence errors are requested; otherwise
		// MolPainterCommon keeps its own setting.
		if(valenceErrorVisible){
			common.setErrorVisible(true);
		}
		common.setValenceErrorVisible(valenceErrorVisible);
		common.setAbsLabelVisible(absLabelVisible);
		if(baseFont!=null)
			common.setBaseFont(baseFont.getAWTFont());

        // Antialiasing maps to display quality 1, and noantialias to 0.
        common.setDispQuality((antialias)?1:0);

		// set atom set colors if set
        if (atomSetColors != null)
        	{
        	// Atom and bond set colors go both to the common painter settings and to the
        	// molecule's document, and a document is created for the molecule if it has none. Only
        	// non-null slots are applied.
        	MDocument doc = mol0.getDocument();
        	if (doc == null)
        		{
        		doc = new MDocument(mol0);
        		}
        	for (i = 0; i < atomSetColors.length; i++)
        		{
				if (atomSetColors[i] != null)
					{
					common.setAtomSetColor(i, atomSetColors[i]);
					doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
					}
        		}
        	}

        if (bondSetColors != null)
        	{
        	MDocument doc = mol0.getDocument();
        	if (doc == null)
        		{
        		doc = new MDocument(mol0);
        		}
        	for (i = 0; i < bondSetColors.length; i++)
        		{
        		if (bondSetColors[i] != null)
					{
					common.setBondSetColor(i, bondSetColors[i]);
					doc.setBondSetRGB(i, bondSetColors[i].getRGB());
					}
        		}
        	}

        if (labelSetColors != null)
        	{
        	// Label set colors go only to the document; there is no common-settings call for them.
        	MDocument doc = mol0.getDocument();
        	if (doc == null)
        		{
        		doc = new MDocument(mol0);
        		}
        	for (i = 0; i < labelSetColors.length; i++)
        		{
			if (labelSetColors[i] != null)
				{
				doc.setExtraLabelSetRGBs(i, labelSetColors[i].getRGB());
				}
        		}
        	}

        mp.setAtomSize(atomSize);

        // Bounds are set from mol0 before mp.maxScale is asked for a scale for the requested
        // dimension.
        mp.setCentralized(true);
        mp.setBoundsFor(mol0, false, false);
        Dimension d = new Dimension(imageSize.width, imageSize.height);
        // Example: with w300 and no scale option, the fitted scale is used; if it came out as 40
        // with maxscale25 given, 25 is used. An explicit scale is capped by maxScale the same way.
        double s = (scale < 0) ? mp.maxScale(d) : scale;
        if (maxScale > 0)
            {
            if (s > maxScale)
                {
                s = maxScale;
                }
            }
        mp.setScale(s);
        // A negative width here means an explicit scale without w or h, so the image takes its
        // width and height from the painted bounds at that scale.
        if (imageSize.width < 0)
            {
            Rectangle r = mp.getBounds();
            d = new Dimension(r.width, r.height);
            mp.setScreen(d);
            }
        else
            {
            mp.setScreen(d);
            }

        return d;
	    }

    /**
     * Returns the index of the first non-digit at or after pos, or s.length(). It equals pos when
     * no digit follows; for example "w300,h" from index 1 returns 4.
     */
    protected static int findEndInt(String s, int pos)
	    {
	    while (pos < s.length())
		    {
		    char c = s.charAt(pos);
		    if (c < '0' || c > '9')
			    {
			    break;
			    }
		    pos++;
		    }
	    return pos;
	    }

    /**
     * Same scan as findEndInt, but accepting hex digits in either letter case.
     */
    protected static int findEndHex(String s, int pos)
	    {
	    while (pos < s.length())
		    {
		    char c = s.charAt(pos);
		    if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
			    || (c >= 'A' && c <= 'F')))
			    {
			    break;
			    }
		    pos++;
		    }
	    return pos;
	    }

    /**
     * Parses s from pos up to posLim in the given radix. An empty range throws "argument is
     * missing", and an unparsable or overflowing value is rethrown as IllegalArgumentException
     * naming what was being read.
     */
    protected static long readLong(String s, int pos, int posLim, int radix,
	    String what) throws IllegalArgumentException
	    {
	    String substr = "";
	    try
		    {
		    if (posLim > pos)
			    {
			    substr = s.substring(pos, posLim);
			    return Long.parseLong(substr, radix);
			    }
		    else
			    {
			    throw new IllegalArgumentException(what + " argument is missing");
			    }
		    }
	    catch (NumberFormatException ex)
		    {
		    throw new IllegalArgumentException(what + " argument \"" + substr
			    + "\" is not a decimal integer");
		    }
	    }

	/**
	 * Exact, case-sensitive linear search that returns the first matching index, or -1, which
	 * callers treat as no match.
	 */
	protected static int findArrayIndex(String toFind, String[] array)
	   {
	    for (int i = 0; i < array.length; i++)
		    {
		    if (array[i].equals(toFind))
			    {
			    return i;
			    }
		    }
	    return -1;
	   }

	/**
	 * Drops the leading a, b or l, so "b12" gives 12; non-numeric text throws
	 * NumberFormatException.
	 */
	private static int parseSetIndex(String token) {
		return Integer.parseInt(token.substring(1));
	}
	
	/**
	 * True when transbg was given or when backgroundRgb has alpha below 255. Since initPainter
	 * rewrites backgroundRgb, the result reflects the last initPainter call once one has run.
	 */
	protected boolean isAlphaChannelEnabled(){
		boolean enabled;
		
		Color c = new Color(backgroundRgb, true);
		enabled = transparentBackground || ( c.getTransparency() != Color.OPAQUE);

		return enabled;
	}
    }
