package beldetia.marvin.io.image;

/**
 * A class which defines the constants of the supported image export
 * parameters.
 */
public abstract class ImageExportParamConstants {

    /** the width of the image. */
    public static final String WIDTH = "w";

    /** the height of the image. */
    public static final String HEIGHT = "h";

    /** the scaling factor of the image. */
    public static final String SCALE = "scale";

    /**
     * the maximum scaling factor of the image (only for automatic scaling).
     */
    public static final String MAXSCALE = "maxscale";

    /** the atom size of the image. */
    public static final String ATOMSIZE = "atsiz";

    /** the bond thickness of the image. */
    public static final String BONDWIDTH = "bondw";

    /** the wire thickness of the image. */
    public static final String WIRETHICKNESS = "wireThickness";

    /** the stick thickness of the image. */
    public static final String STICKTHICKNESS = "stickThickness";

    /** the ball radius of the image. */
    public static final String BALLRADIUS = "ballRadius";

    /** The settings of Marvin View colors on the image on/off. */
    public static final String SETCOLORS = "setcolors";

    /** antialiasing on/off. */
    public static final String NOANTIALIAS = "noantialias";

    /** transparent background on/off. */
    public static final String TRANSPARENT_BACKGROUND = "transbg";

    /** atom mapping visibility on/off. */
    public static final String ATOM_MAPPING_VISIBLE = "amap";

    /** atom number visibility on/off. */
    public static final String ATOM_NUMBERS_VISIBLE = "anum";

    /** Atom properties visibility on/off. */
    public static final String ATOM_PROPERTIES_VISIBLE = "aprop";

    /** Valence property visibility on/off. */
    public static final String VALENCE_PROPERTY_VISIBLE = "valprop";

    /** Ligand error visibility on/off. */
    public static final String LIGAND_ERROR_VISIBLE = "liganderr";

    /** Lone pairs on/off. */
    public static final String LONE_PAIRS_VISIBLE = "lp";

    /** Show explicit lone pairs. */
    public static final String SHOW_EXPLICIT_LONE_PAIRS = "lpexpl";

    /** make atomSymbols hidden in 3D images. */
    public static final String HIDE_ATOM_SYMBOL_IN_3D = "noatsym";

    /** E/Z label visibility on/off. */
    public static final String EZ_LABEL_VISIBLE = "ez";

    /** Graph invariants visibility on/off. */
    public static final String GRAPH_INVARIANTS_VISIBLE = "grinvVisible";

    /** Bond length visibility on/off. */
    public static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";

    /** Valance error visibility on/off. */
    public static final String VALANCE_ERROR_VISIBLE = "valenceErrorVisible";

    /** Absolute label visibility on/off. */
    public static final String ABSOLUTE_LABEL_VISIBLE = "absLabelVisible";

    /** Atom font. */
    public static final String ATOM_FONT = "atomFont";

    /** No r groups at all. */
    public static final String INVISIBLE_R_GROUPS = "noRGroups";

    /** Paint lone pairs as dotted line. */
    public static final String LONE_PAIRS_AS_LINE = "lonePairsAsLine";

    /** Paints charge sign inside a circle. */
    public static final String CHARGE_WITH_CIRCLE = "chargeWithCircle";

    /** use one letter peptide translation. */
    public static final String ONE_LETTER_PEPTIDE_DISPLAY
            = "oneLetterPeptideDisplay";

    /** the values of the "carbonLabelVisibility" parameter. */
    public static enum carbonLabelVisibilityValues { cv_on, cv_off, cv_inChain }

    /** the values of the "any bond" parameter. */
    public static enum anyBondValues { anybond_auto, anybond_dashed, anybond_solid }

    /** the values of the "downWedge" parameter. */
    public static enum downwedgeValues { downwedge_mdl, downwedge_daylight }

    /** the values of the "rendering" parameter. */
    public static enum renderingValues { wireframe, wireknobs, sticks, ballstick, spacefill }

    /** the values of the "coloring" parameter. */
    public static enum coloringValues { mono, cpk, shapely, group }

    /** the values of the "chiralFlag" parameter. */
    public static enum chiralValues { chiral_off, chiral_selected, chiral_all }

    /** the values of the "implicitH" parameter. */
    public static enum implicitHValues { H_off, H_hetero, H_heteroterm, H_all }
}
