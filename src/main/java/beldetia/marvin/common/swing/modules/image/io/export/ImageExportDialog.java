package beldetia.marvin.common.swing.modules.image.io.export;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A modal dialog that collects the export settings of an image. The user's edits go to a
 * proportional handler, and the fields show the values of the settings.
 */
public abstract class ImageExportDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final ImageExportDataObject data = new ImageExportDataObject();
    private final ImageExportDataHandler handler = new ImageExportDataProportionalHandler(data);

    public ImageExportDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * The settings, to preset before the dialog is shown and to read after it is closed.
     */
    public ImageExportDataObject getImageExportData() {
        return data;
    }

    protected JPanel createSizePanel() {
        JPanel panel = new JPanel(new GridLayout(3, 2));
        panel.setBorder(BorderFactory.createTitledBorder("Size"));
        addSpinner(panel, "Width", "width", new SpinnerNumberModel(data.getWidth(), 0, Integer.MAX_VALUE, 1));
        addSpinner(panel, "Height", "height", new SpinnerNumberModel(data.getHeight(), 0, Integer.MAX_VALUE, 1));
        addSpinner(panel, "Scale", "scale", new SpinnerNumberModel(data.getScale(), 0.01, Double.MAX_VALUE, 1.0));
        return panel;
    }

    protected JPanel createSaveOptionPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox saveSource = new JCheckBox("Save source");
        saveSource.setName("saveSource");
        // Only the user's clicks fire actions, not the setSelected calls below.
        saveSource.addActionListener(e -> send(saveSource, "saveSource", data.isSaveSource(), saveSource.isSelected()));
        data.addPropertyChangeListener("saveSource", e -> saveSource.setSelected((Boolean) e.getNewValue()));
        panel.add(saveSource);
        return panel;
    }

    protected void positionDialog() {
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void addSpinner(JPanel panel, String label, final String property, SpinnerNumberModel model) {
        final JSpinner spinner = new JSpinner(model);
        spinner.setName(property);
        // Setting the field from the data fires this too, but then its value equals the data's,
        // and the handler does nothing.
        spinner.addChangeListener(e -> send(spinner, property, dataValue(property), spinner.getValue()));
        data.addPropertyChangeListener(property, e -> spinner.setValue(e.getNewValue()));
        panel.add(new JLabel(label));
        panel.add(spinner);
    }

    private Object dataValue(String property) {
        if (property.equals("width")) return data.getWidth();
        else if (property.equals("height")) return data.getHeight();
        else return data.getScale();
    }

    private void send(JComponent source, String property, Object oldValue, Object newValue) {
        handler.propertyChange(new PropertyChangeEvent(source, property, oldValue, newValue));
    }
}
