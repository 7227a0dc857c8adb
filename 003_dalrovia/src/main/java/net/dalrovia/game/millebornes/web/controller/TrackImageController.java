/*
 * Draws a racing-track picture at the size given by the request parameters w and h, each from 1 to
 * 1000, and writes it to the response as a GIF with no view. The width is split into 49 units, and
 * 40 of them span the course. The picture has dotted grid lines every fourth unit, a dashed centre
 * line and two bracket-shaped safety panels at the start. A checkered strip marks the finish at
 * unit 28, or at unit 40 when e is true, and a red and white tile border runs top and bottom.
 * Returning null tells Spring the response is already written.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Generate an image of a track
 */
public class TrackImageController extends AbstractController {
  
  private final static int FINISH_GRID_25S = 3;
  private final static int START_GRID_25S = 6;
  private final static int DIV_25_PER_1000 = 40;
  private final static Logger log = Logger.getLogger(TrackImageController.class);

  public TrackImageController() {
    // The image depends only on its parameters, so it may be cached for a day (86400 seconds).
    setCacheSeconds(24 * 60 * 60);
  }
  
  @Override
  protected ModelAndView handleRequestInternal(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    int width = ServletRequestUtils.getIntParameter(request, "w", 0);
    int height = ServletRequestUtils.getIntParameter(request, "h", 0);
    boolean extended = ServletRequestUtils.getBooleanParameter(request, "e", false);
    // A missing or non-numeric w or h defaults to 0, so it is rejected here too.
    if (width <= 0 || height <= 0 || width > 1000 || height > 1000) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      log.warn("Bad request " + width + "x" + height);
      return null;
    }
    log.info("Making track image of " + width + "x" + height);
    // tile dimension
    int tile = Math.max(1, height/18);
    int div25 = width/49;
    // The width left over after 40 units is put 6/9 to the left of the start; multiplying before
    // dividing keeps precision. For w=490: div25=10, (490-400)*6/9=60.
    int start = (width - (div25 * DIV_25_PER_1000)) * START_GRID_25S/9;
    // The half of the height left after seven tiles sets each safety panel's length: h=180,
    // tile=10 gives 55.
    int safetyPanelExtent = (height - tile*7)/2;
    BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
    Graphics2D image = (Graphics2D) bufferedImage.getGraphics();
    image.setColor(Color.GRAY);
    image.fillRect(0, 0, width, height);
    image.setColor(Color.WHITE);
    // grid lines
    Stroke oldStroke = image.getStroke();
    // A hairline stroke that is drawn for one unit and skipped for two gives dotted lines.
    image.setStroke(new BasicStroke(0.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
        10.0f, new float[] {1.0f,2.0f}, 0.0f));
    // Lines fall only on multiples of four; with start=60 and div25=10 they sit at x=100, 140,
    // ..., 340, or run on to 460 when extended.
    for (int i = 4; i <= (extended ? DIV_25_PER_1000 : 28); i++) {
      if (i % 4 == 0) {
        image.drawLine(start + div25 * i, 0, start + div25 * i, height);        
      }
    }
    image.setStroke(oldStroke);
    // dashed centre line
    int x = 0;
    image.setColor(Color.WHITE);
    // Each dash is five tiles long with a three-tile gap, centred vertically on the track.
    while (x <= width) {
      image.fillRect(x, (height-tile)/2, tile * 5, tile);
      x += tile * 8;
    }
    boolean red = false;
    // safety outlines
    image.fillRect(start - (tile/2), tile * 2, tile, safetyPanelExtent);
    image.fillRect(start - (tile/2) - tile, tile * 2, tile, tile);
    image.fillRect(start - (tile/2) - tile, tile * 2 + safetyPanelExtent - tile, tile, tile);
    // The lower panel mirrors the upper one and ends two tiles above the bottom edge.
    int y = height - (tile * 2) - safetyPanelExtent;
    image.fillRect(start - (tile/2), y, tile, safetyPanelExtent);
    image.fillRect(start - (tile/2) - tile, y, tile, tile);
    image.fillRect(start - (tile/2) - tile, y + safetyPanelExtent - tile, tile, tile);
    // markings
    for (y = -(tile*2); y <= height; y+= tile*2) {
      image.setColor(red ? Color.BLACK : Color.WHITE);
      red = !red;
      if (!extended) {
        image.fillRect(start + (div25 * 28) - (tile * 2), y, tile * 2, tile*2);
        image.fillRect(start + (div25 * 28), y + tile * 2, tile * 2, tile*2);
      }
      else {
        image.fillRect(start + (div25 * DIV_25_PER_1000) - (tile * 2), y, tile * 2, tile*2);
        image.fillRect(start + (div25 * DIV_25_PER_1000), y + tile * 2, tile * 2, tile*2);
      }
    }
    // borders
    x = 0;
    int c = 0;
    while (x <= width) {
      image.setColor(c%2 != 0 ? Color.WHITE : Color.RED);
      image.fillRect(x, 0, tile, tile);
      // The bottom row is shifted one tile left, so its colours are out of step with the top row.
      image.fillRect(x - tile, height-tile, tile, tile);
      x += tile;
      c++;
    }
    response.setContentType("image/gif");
    // setHeader replaces any Cache-Control value already on the response.
    response.setHeader("Cache-Control", "post-check=3600,pre-check=43200");
    ImageIO.write(bufferedImage, "gif", response.getOutputStream());
    return null;
  }
}
