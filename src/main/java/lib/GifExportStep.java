/*
 * Builds the GIF export panel and queues a VideoEncoder job from its values. populate adds a
 * single radio item for key 10901, a divider and a grid page whose rows are width, height (height
 * fixed at 160), the format chooser, and two extra numeric fields. populateDetails reuses
 * createExportJob for the common values and reads the two extra fields by position, so the panel's
 * child order and row order must stay as built here.
 */
package lib;

public final class GifExportStep
  extends PanelBuilder
{
  @Override
  final int getIndex()
  {
    return 10003;
  }
  

  @Override
  final void populate( Container p, ActionDispatcher d, Layer layer)
  {
    p.layout = new FlexLayout( (byte) 18);
    StringTable rsb = d.resources;
    
    ExportSupport.addRadioItems( 
      p, rsb, new ObjectList(), 10901, 
      10902, -1);
    
    p.add( new DividerLine( 1), -1);
    
    Container page = new FocusContainer();
    p.add( page, -1);
    
    GridLayout grid = new GridLayout();
    page.layout = grid;
    
    // With only "GIF" as a format no quality row is added, so the grid rows are width, height,
    // format, then the two fields added below at rows 3 and 4.
    ExportSupport.addFormatLabels( page, rsb, layer, -1, 160, new String[] { "GIF" });
    
    String itemText = rsb.getString( 6014, null);
    TextLabel spinner = new TextLabel().setTextAndRefresh( itemText, true, true);
    grid.addItem( 0, spinner);
    page.add( spinner, -1);
    
    // Row 3 defaults to 4; VideoEncoder turns 4 into a 250 ms step between frames.
    BaseWidget itemWidget = new TextField().setTextAndRefresh( Integer.toString( 4), true, true);
    itemWidget = grid.setItem( 1, grid.getRowCount() - 1, itemWidget);
    page.add( itemWidget, -1);
    
    itemText = rsb.getString( 10910, null);
    spinner = new TextLabel().setTextAndRefresh( itemText, true, true);
    grid.addItem( 0, spinner);
    page.add( spinner, -1);
    
    // Row 4 defaults to 0 and is passed on as the GIF quality; a negative value keeps the writer's
    // default.
    itemWidget = new TextField().setTextAndRefresh( Integer.toString( 0), true, true)
      .setToolTip( rsb.getString( 10911, null));
    itemWidget = grid.setItem( 1, grid.getRowCount() - 1, itemWidget);
    page.add( itemWidget, -1);
  }
  

  @Override
  final void populateDetails( Container p, ActionDispatcher d, Layer layer, BaseWidget trigger)
  {
    StringTable rsb = d.resources;
    String label = rsb.getString( 10003, null) + " " + layer.getFile().getName();
    
    JobQueue jq = d.session.getWorkspace().getStatusPanel().controller;
    
    ExportJob ihArgs = ExportSupport.createExportJob( p, d, layer);
    // Child 2 is the grid page: child 0 is the radio box and child 1 the divider.
    GridLayout grid = (GridLayout) ((Container) p.getChild( 2)).layout;
    TextField delaySpinner = (TextField) grid.getItem( 1, 3);
    TextField qualitySpinner = (TextField) grid.getItem( 1, 4);
    // The base job is copied field by field into ExportParams, whose constructor also needs both
    // marker keys in the map or it throws.
    Object[] args = new Object[] { new ExportParams( ihArgs.store, ihArgs.range, 
          ihArgs.baseName, ihArgs.mode, ihArgs.index, ihArgs.outputDir, ihArgs.tempDir, 
          ihArgs.count, ((Double) delaySpinner.getValue( Double.valueOf( 0.0D))).doubleValue(), 
          ((Integer) qualitySpinner.getValue( Integer.valueOf( 0))).intValue()) };
    

    jq.enqueue( VideoEncoder.class, label, args);
  }
}
