/*
 * Draws CIE chromaticity diagrams in a Swing panel: xy, uv, u'v', Judd uv, or a user-defined
 * projective chart. It runs as an applet or in its own frame, and adds optional overlays: the
 * spectral horseshoe filled with interpolated colour, the blackbody locus, RGB gamut triangles,
 * MacAdam ellipses and ellipses interpolated between them. Two side panels compute an XYZ/RGB
 * matrix pair or gamut areas. main or init turns param0 (which screen) and param1 (which chart)
 * into mode fields and builds the widgets; every listener changes those fields, clears the image
 * cache key w1b and repaints. The panel's paint sizes a square plot and calls paint1, which
 * redraws the off-screen image only when size or chart changed, then draws the cursor readout and
 * blackbody curve on top. Point colours come from xyz2rgb, which caches the inverse primary matrix
 * until setRGBModel clears flagXYZ.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Extends JApplet, so a browser host builds it with the no-argument constructor and calls init
 * itself, while main wraps the same class in a JFrame. All state lives in instance fields shared
 * by the listeners, the painting methods and the two inner dialog classes.
 */
public class CIEXYZ2 extends JApplet {

    static  String version  ="[Ver 1.7]";
    /**
     * appletMode starts at 1 so that init reads applet parameters; main sets it to 0 first. param0
     * picks the screen (2 blackbody on, 3 gamut comparison, 4 matrix calculation, 5 to 7 readout
     * and triangle variants, 10 and above ellipses). param1 picks the chart, 0 xy up to 4
     * arbitrary. param1s keeps the requested chart value and is only tested for being positive,
     * which decides whether chart buttons appear.
     */
    static int appletMode =1, param0=0, param1=0, param1s=0;
    /**
     * Self reference used as the parent of message boxes and for centring dialogs, including from
     * inside the inner classes.
     */
    CIEXYZ2  pf=this;
    MyDialogC dialogC;
    MyDialogE dialogE;
    /**
     * Never shown; serves only as the owner frame of the modal dialogs.
     */
    JFrame jfr =new JFrame();
    Container cont;
    JPanel p0 = new JPanel();
    JLabel lab0=new JLabel("ﾏｸｱﾀﾞﾑ楕円表示：",JLabel.RIGHT);
    /**
     * The selected index k doubles as magnification: paint1Ell and paint1Ell_int multiply the
     * tabulated semi-axes by k/7, and index 0 hides all ellipses.
     */
    Object[] item0={"なし","x 1","x 2","x 3","x 4","x 5","x 6","x 7","x 8","x 9","x 10"};
    JComboBox cb0=new JComboBox(item0);
    JCheckBox chk0=new JCheckBox("楕円No.／軸表示",false);
    JButton btnM=new JButton("補間ﾒﾆｭｰ表示");
    JLabel  lab2=new JLabel("楕円数値データ：",JLabel.RIGHT);
    JPanel p10=new JPanel();
    JPanel p1C=new JPanel();
    /**
     * Filled only when param1s is positive; the index of each button is the chart number written
     * into param1.
     */
    JButton[] btnC = new JButton[4];
    /**
     * Each box toggles one mode field in evL: chk_ct bbMode, chk_co xyMode, chk_tr triMode, chk_Y
     * rgbMode.
     */
    JCheckBox chk_ct=new JCheckBox("黒体放射軌跡",false), 
        chk_co=new JCheckBox("色度座標",false), 
        chk_tr=new JCheckBox("ﾄﾗｲｱﾝｸﾞﾙ",false),
        chk_Y=new JCheckBox("Y値可変",false);
    JPanel p1;
    /**
     * w1,h1 are the panel size; x0,y0 the pixel position of chart origin (0,0) at the lower left;
     * dx,dy the margins; nx,ny the grid divisions, 10 for xy and 7 for uv and u'v'; xyMode 1 turns
     * on the cursor readout.
     */
    int w1,h1, x0,y0, dx,dy, nx=10, ny=10, xyMode=0;
    int xpos,ypos;
    /**
     * Off-screen image holding everything except the readout and blackbody curve; offg draws into
     * it.
     */
    Image offs; 
    Graphics offg;
    /**
     * Size and chart the cached image was drawn for. Any handler that changes what is drawn sets
     * w1b to 0, so the next paint1 cannot match and rebuilds the image.
     */
    int w1b=0,h1b=0,param1b=0;
    /**
     * Button captions; the index matches the param1 chart numbers 0 to 3.
     */
    String[] strC={"xy","uv","u'v'","Judd uv"};
    Color colB=null;
    JPanel p2=new JPanel();
    /**
     * ta2h holds the fixed column header and ta2 the scrolling ellipse table; setEllData rewrites
     * both.
     */
    JTextArea ta2h=new JTextArea(2,60), ta2=new JTextArea(20,60);
    JPanel panelN=new JPanel();
    JLabel[] labN;
    /**
     * tfN[0][i] holds x and tfN[1][i] holds y for i = 0..3, that is red, green, blue and white.
     */
    JTextField[][] tfN=new JTextField[2][4];
    JButton btnN=new JButton("Calc");
    /**
     * Order must match the switch cases in setRGBW, which maps index 0 to case 1 and so on.
     */
    Object[] itemN={
        "sRGB/ D65","sRGB/ C","sRGB/ D65a",
        "CIE_RGB/ E","AdobeRGB/ D65","NTSC_RGB/ C"};
    JComboBox cbN=new JComboBox(itemN);
    JLabel labNcb=new JLabel("RGB/ wp 選択",JLabel.CENTER);
    /**
     * xy[c][i] holds coordinate c (x, y, then z = 1-x-y) of colour i (red, green, blue, white),
     * filled by setRGBW or calcM.
     */
    double[][] xy=new double[3][4];
    JPanel panelC=new JPanel(), panelE=new JPanel(),
        panelE1=new JPanel(), panelE1m=new JPanel(), 
        panelE2=new JPanel(), panelE2m=new JPanel();
    JLabel labE1h=new JLabel("XYZ ＜－ RGB",JLabel.CENTER);
    /**
     * The same 3x5 label grids serve the area screen (initA) and the matrix screen (initM); only
     * one of the two is built per run.
     */
    JLabel[][] labE1=new JLabel[3][5];
    JLabel labE2h=new JLabel("RGB ＜－ XYZ",JLabel.CENTER);
    JLabel[][] labE2=new JLabel[3][5];
    /**
     * mat1 is XYZ from RGB as computed by calcM; mat2 is its inverse, RGB from XYZ.
     */
    double[][] mat1=new double[3][3], mat2=new double[3][3];
    Color col1=new Color(0xFFCCFF), col2=new Color(0xCCFFFF), col3=new Color(0xFFFFCC);
    /**
     * Index 0..2 is red, green, blue and 3 the total; the p arrays hold each value as a fraction
     * of the total. area1 covers the whole horseshoe, area2 the sRGB triangle.
     */
    double[] area1=new double[4],area1p=new double[4],area2=new double[4],area2p=new double[4];
    /**
     * xym holds the three points on the locus where the dominant channel changes; xym3 holds where
     * lines from white through those points cross the triangle edges.
     */
    double[][] xym=new double[3][2],xym3=new double[3][2];
    /**
     * Rows are wavelength in nm, then x and y. The drawing loops join the last row back to row 0,
     * closing the horseshoe with a straight segment.
     */
    double[][] lxy={ // スペクトル軌跡の読みとり座標
        { 380.    , 0.17411 , 0.00496 } , { 390.    , 0.17380 , 0.00492 } ,
        { 400.    , 0.17334 , 0.00480 } , { 410.    , 0.17258 , 0.00480 } ,
        { 420.    , 0.17141 , 0.00510 } , { 430.    , 0.16888 , 0.00690 } ,
        { 440.    , 0.16441 , 0.01086 } , { 450.    , 0.15664 , 0.01771 } ,
        { 460.    , 0.14396 , 0.02970 } , { 470.    , 0.12412 , 0.05780 } ,
        { 480.    , 0.09129 , 0.13270 } , { 490.    , 0.04539 , 0.29498 } ,
        { 500.    , 0.00817 , 0.53842 } , { 510.    , 0.01387 , 0.75019 } ,
        { 520.    , 0.07430 , 0.83380 } , { 530.    , 0.15472 , 0.80586 } ,
        { 540.    , 0.22962 , 0.75433 } , { 550.    , 0.30160 , 0.69231 } ,
        { 560.    , 0.37310 , 0.62445 } , { 570.    , 0.44406 , 0.55472 } ,
        { 580.    , 0.51249 , 0.48659 } , { 590.    , 0.57515 , 0.42423 } ,
        { 600.    , 0.62704 , 0.37249 } , { 610.    , 0.66576 , 0.33401 } ,
        { 620.    , 0.69151 , 0.30834 } , { 630.    , 0.70792 , 0.29203 } ,
        { 640.    , 0.71903 , 0.28094 } , { 650.    , 0.72599 , 0.27401 } ,
        { 660.    , 0.72997 , 0.27003 } , { 670.    , 0.73199 , 0.26801 } ,
        { 680.    , 0.73342 , 0.26658 } , { 690.    , 0.73439 , 0.26561 } ,
        { 700.    , 0.73469 , 0.26531 }
        ,{ 780.   , 0.73469 , 0.26531 }
        };

    /**
     * Rows run from hot to cool, and paint1BB draws them in that order; u and v are turned into x
     * and y before plotting.
     */
    double[][]  tuv={ // 黒体放射軌跡 (T, u, v)
    { 100000. , 0.180638 , 0.265948 } , {  50000. , 0.181309 , 0.268506 } ,
    {  25000. , 0.182919 , 0.274118 } , {  20000. , 0.183872 , 0.277131 } ,
    {  10000. , 0.190312 , 0.293293 } , {   8333. , 0.193701 , 0.299825 } ,
    {   6250. , 0.201799 , 0.312199 } , {   5000. , 0.211423 , 0.323126 } ,
    {   4000. , 0.225110 , 0.334393 } , {   3000. , 0.249511 , 0.347183 } ,
    {   2500. , 0.272179 , 0.354069 } , {   2000. , 0.305053 , 0.359066 } ,
    {   1852. , 0.318068 , 0.359964 } , {   1695. , 0.334087 , 0.360477 } ,
    {   1563. , 0.349746 , 0.360483 } };
    /**
     * Three marked illuminants; row i of axy is labelled astr[i].
     */
    double[][] axy={{0.4476,0.4074},{0.3127,0.3290},{0.3101,0.3162}};
    String[]   astr={"A","D65","C"};
// マクアダム楕円データ
// ({ x0 , y0 , a , b , theta }) 楕円中心x0,y0,長半径a,短半径b,傾きtheta度
    double[][]  ell={
        {  0.160 , 0.057 , 0.005950 , 0.00245 ,  62.5 } , {  0.187 , 0.118 , 0.01540 , 0.00385 ,  77.0 } , 
        {  0.253 , 0.125 , 0.017500 , 0.00350 ,  55.5 } , {  0.150 , 0.680 , 0.06720 , 0.01610 , 105.0 } ,
        {  0.131 , 0.521 , 0.032900 , 0.01400 , 112.5 } , {  0.212 , 0.550 , 0.04060 , 0.01610 , 100.0 } ,
        {  0.258 , 0.450 , 0.035000 , 0.01400 ,  92.0 } , {  0.152 , 0.365 , 0.026600 , 0.01330 , 110.0 } ,
        {  0.280 , 0.385 , 0.028000 , 0.01050 ,  75.5 } , {  0.380 , 0.498 , 0.030800 , 0.00840 ,  70.0 } ,
        {  0.160 , 0.200 , 0.014700 , 0.00665 , 104.0 } , {  0.228 , 0.250 , 0.021700 , 0.00630 ,  72.0 } ,
        {  0.305 , 0.323 , 0.016100 , 0.00630 ,  58.0 } , {  0.385 , 0.393 , 0.026600 , 0.01120 ,  65.5 } ,
        {  0.472 , 0.399 , 0.022400 , 0.00980 ,  51.0 } , {  0.527 , 0.350 , 0.018200 , 0.00910 ,  20.0 } ,
        {  0.475 , 0.300 , 0.020300 , 0.00770 ,  28.5 } , {  0.510 , 0.236 , 0.016800 , 0.00840 ,  29.5 } ,
        {  0.596 , 0.283 , 0.018200 , 0.00910 ,  13.0 } , {  0.344 , 0.284 , 0.016100 , 0.00630 ,  60.0 } ,
        {  0.390 , 0.237 , 0.017500 , 0.00700 ,  47.0 } , {  0.441 , 0.198 , 0.019600 , 0.00665 ,  34.5 } ,
        {  0.278 , 0.223 , 0.016800 , 0.00385 ,  57.5 } , {  0.300 , 0.163 , 0.020300 , 0.00420 ,  54.0 } ,
        {  0.365 , 0.153 , 0.025200 , 0.00665 ,  40.0 }
        };
    /**
     * flagE: 0 numbers and axes hidden, 1 shown, 2 a left click awaits a nearest-centre search,
     * 100+n ellipse n selected for the zoom inset. Ex,Ey are the last click in pixels; nDiv is the
     * number of steps around an ellipse outline.
     */
    int flagE=0, Ex,Ey, nDiv=360; 
    /**
     * areaE and dataE hold each ellipse's area and its displayed centre, semi-axes and angle. Euv0
     * and Euv hold the centre and nDiv+1 outline points of the ellipse shown in the zoom inset.
     */
    double areaMax,areaMin,
        areaE[]=new double[25],dataE[][]=new double[25][5],Euv0[]=new double[2],
        Euv[][]=new double[nDiv+1][2];
    /**
     * nijk is the row count of eijk. mijk is the triangle holding the last query point, -1 for
     * none. mInt is 0 none, 1 interpolated, 2 extrapolated. mEll, mGrd, mTri and mExt are the menu
     * switches for ellipses, grid interpolation, triangle mesh and extrapolation.
     */
    int nijk=37, mijk=-1, mInt=0, mEll=1, mGrd=0, mTri=0, mExt=0;
    /**
     * delta is the grid step in chart units for grid interpolation; ellC receives the interpolated
     * ellipse as x, y, a, b, angle.
     */
    double delta=0.05, ellC[]=new double[5];
    /**
     * Cell mask at a resolution of 0.01 in chart coordinates, set by paint1IN for every point it
     * colours; calcEll_int extrapolates only where a cell is marked.
     */
    byte ellI[][]=new byte[101][101];
    /**
     * The fourth column is 1 for triangles on the outside of the mesh; only those are tried when
     * extrapolating.
     */
    int[][] eijk={ // 領域分割の三角形（楕円番号 i, j, k, 外周フラグ）
        {  4 ,  5 ,  6 ,  1 } , {  10 ,  4 ,  6 ,  1 } , {   5 ,  7 ,  6 , 0 } , 
        {  6 ,  7 ,  10 , 0 } , {   5 ,  8 ,  7 , 0 } , {   7 ,  8 ,  9 , 0 } , 
        {  7 ,  9 ,  10 , 0 } , {   10 ,  9 , 14 , 0 } , {   15 ,  10 ,  14 ,  1 } , 
        {  9 , 13 ,  14 ,  0 } , {   5 , 11 ,  8 ,  1 } , {   8 , 11 ,  12 ,  0 } , 
        {  8 , 12 ,  9 , 0 } , {   9 , 12 ,  13 ,  0 } , {   13 , 12 ,  20 ,  0 } , 
        {  13 , 20 ,  14 , 0 } , {   14 , 20 ,  17 ,  0 } , {   14 , 17 ,  15 ,  0 } , 
        {  16 , 15 ,  17 ,  1 } , {   20 ,  21 ,  17 ,  0 } , {   12 ,  11 ,  23 ,  0 } , 
        {  12 , 23 ,  20 , 0 } , {   20 ,  23 ,  21 ,  0 } , {   17 ,  21 ,  18 ,  0 } , 
        {  18 , 19 ,  17 ,  1 } , {   19 ,  16 ,  17 ,  1 } , {   23 ,  24 ,  21 ,  0 } , 
        {  21 , 24 ,  25 ,  0 } , {   25 ,  22 ,  21 ,  1 } , {   22 ,  18 ,  21 ,  1 } , 
        {  11 ,  1 ,  2 ,  1 } , {   11 ,  2 ,  23 , 0 } , {   23 , 2 , 24 , 0 } , 
        {  2 ,  3 ,  24 ,  0 } , { 24 , 3 , 25 , 0 } , { 2 , 1 , 3 , 0 } , { 1 , 25 , 3 , 1 } };
//  任意色度図の変換係数 (xy -> uv) とその逆変換
    double[] abc0={4,0,0,0,6,0,-2,12,3},iabc0={18,0,0,0,12,0,12,-48,24};
    /**
     * XR..ZB are the XYZ values of each primary at full drive, i.e. the columns of the
     * XYZ-from-RGB matrix. XW,YW are the white point, used as the fan centre of the horseshoe fill
     * and the area split.
     */
    double XR,XG,XB,YR,YG,YB,ZR,ZG,ZB,XW=0.3127,YW=0.3291;
    /**
     * 0 means the inverse coefficients in xyz2rgb are stale and must be rebuilt on the next call.
     */
    int flagXYZ=0;
    /**
     * RX..BZ are the cached inverse. R,G,B are the output of the last xyz2rgb call, read by
     * callers right after the call.
     */
    double RX,RY,RZ,GX,GY,GZ,BX,BY,BZ, R,G,B;
// RGB原色　色度座標値
    double[][] tc={{0.735,0.265},{0.274,0.717},{0.167,0.009}};// CIE RGB
    /**
     * paint1Triangle copies the calcM primaries into this array when RGBModel is 2, so later
     * readers see those values.
     */
    double[][] ts={{0.64,0.33},{0.30,0.6},{0.15,0.06}};       // sRGB D65
    double[][] ta={{0.66,0.32},{0.21,0.71},{0.15,0.06}};      // AdobeRGB D65
    double[][] tn={{0.67,0.33},{0.21,0.71},{0.14,0.08}};      // NTSC RGB C
    /**
     * paint1IN and paint1Area reset these to XW,YW and convert them to the current chart.
     */
    double xc=0.3,yc=0.3;   // 無彩色の座標点
    /**
     * yVal is brightness in percent, 0 to 100 in steps of 5. RGBModel 0 loads fixed sRGB columns,
     * 2 copies mat1, 1 leaves the columns as they are. rgbMode 0 only clips, 1 and 2 scale the
     * largest channel to yVal/100, and 2 also shows the brightness box.
     */
    int yVal=100, RGBModel=0, rgbMode=1;
    int bbMode=0, triMode=0;
    /**
     * Every pattern ends in a space, so formatted numbers joined end to end stay separated in the
     * table and readout.
     */
    DecimalFormat df1=new DecimalFormat("0.0 "),df3=new DecimalFormat("0.000 "), 
        df5=new DecimalFormat("0.00000 "),dfE=new DecimalFormat("0.000E0 ");
    Border border1 = BorderFactory.createLineBorder(Color.GREEN,1);
    Border border2 = BorderFactory.createLineBorder(Color.ORANGE,2);

    /**
     * Standalone start: arg[0] becomes param0 and arg[1] param1; a non-numeric argument throws
     * NumberFormatException before any window appears.
     */
    public static void main(String[] arg) {
        appletMode=0;
        if (arg.length >0) param0=Integer.parseInt(arg[0]);
        if (arg.length >1) param1=Integer.parseInt(arg[1]);
        param1s=param1;
        // The empty statement keeps 1 to 3 and turns everything else into 0, so the arbitrary
        // chart 4 cannot be chosen here; param1s still holds the raw value, so for example 5 shows
        // the chart buttons on the xy chart.
        if (param1 == 1 || param1 == 2 || param1 == 3);
        else param1=0;
        JFrame frame=new JFrame("CIEXYZ2: xy色度図を描く "+version);
        if (param1 == 1) 
            frame=new JFrame("CIEXYZ2: UCS(uv)色度図を描く "+version);
        if (param1 == 2) 
            frame=new JFrame("CIEXYZ2: UCS(u'v')色度図を描く "+version);
        if (param1 == 3) 
            frame=new JFrame("CIEXYZ2: Judd(uv)色度図を描く "+version);
        if (param0 == 4)
            frame=new JFrame("CIEXYZ2: (XYZ)-(RGB)変換行列の計算 "+version);
        // Uses the String constructor because no applet host will call init here.
        frame.getContentPane().add(new CIEXYZ2("Win"));
        // Screens 4 and 7 are wider to fit the tables beside the chart, and ellipse screens wider
        // still for the text table.
        if (param0 == 4 || param0 == 7) frame.setSize( 700, 450 );
        else frame.setSize( 400, 400 );
        if (param0 >= 10) frame.setSize( 780, 500 );
        frame.setVisible( true );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    }

    /**
     * The argument is ignored; it only tells this constructor apart from the no-argument one an
     * applet host uses.
     */
    public CIEXYZ2(String str) {
        init();
    }

    public CIEXYZ2(){}

    /**
     * In applet mode a missing or non-numeric param0 or param1 makes parseInt throw. param1 of -1
     * draws the xy chart while param1s stays negative, so no chart buttons appear.
     */
    public void init() {
        if (appletMode == 1) { 
            param0 = Integer.parseInt(getParameter("param0"));
            param1 = Integer.parseInt(getParameter("param1"));
            System.out.println("param0, 1=" + param0 + ", " + param1);
            param1s=param1;
            if (param1 == -1) param1=0;
        }
        // 9 is only tested for being positive: it turns on chart buttons for screen 2, screens
        // above 4, and screen 4 when no chart was requested.
        if (param0 == 2 || param0 > 4) param1s=9;
        if (param0 == 4 && param1s == 0) param1s=9;
// 表示モードの初期設定
        if (param0 == 2) bbMode=1;
        if (param0 == 4) triMode=1;
        if (param0 == 5) {
            triMode=1; xyMode=1;
        }
        if (param0 == 6) {
            triMode=1; xyMode=1; rgbMode=2;
        }
        if (param0 == 7) {
            triMode=1; xyMode=1; rgbMode=1;
        }
        cont = getContentPane();
        cont.setLayout(new BorderLayout());
        // Ellipse screens add a top bar (magnification combo, numbers/axes box, menu button from
        // param0 12 on) and the text table at East. Screen 10 suppresses chart buttons and 13
        // starts with extrapolation on.
        if (param0 >= 10) { // 楕円表示　画面　
            if (param0 == 10) param1s=0;
            if (param0 == 13) mExt=1;
            p0.setLayout(new GridLayout(1,6));
            p0.add(lab0);
            p0.add(cb0);
            // Index 7 makes k/7 equal 1, so ellipses start at their tabulated size.
            cb0.setMaximumRowCount(11); cb0.setSelectedIndex( 7 );
            p0.add(chk0);
            if (param0 < 12) p0.add(new JLabel());
            else {
                p0.add(btnM); btnM.setEnabled(false);
            }
            p0.add(lab2); p0.add(new JLabel());
            cont.add(p0,"North"); p0.setBorder(border1);
            p2.setLayout(new BorderLayout());
            ta2h.setFont(new Font("Monospaced",Font.PLAIN,12));
            p2.add(ta2h,"North");
            ta2.setFont(new Font("Monospaced",Font.PLAIN,12));
            JScrollPane scrollP=new JScrollPane(ta2,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);                
            // dataE is still empty here, so k 0 writes only the header line.
            setEllData( 0 );
            p2.add(scrollP);
            cont.add(p2,"East"); p2.setBorder(border1);
        }
        p10.setLayout(new BorderLayout()); // 作画画面
        // The current chart's button is marked green, and colB keeps the default background so evL
        // can restore it on the others.
        if (param1s > 0) {
            p1C.setLayout(new GridLayout(2,4));
            for (int i=0; i < 4; i++) {
                btnC[i]=new JButton(strC[i]+" 色度図");
                p1C.add(btnC[i]);
            }
            // From param0 14 the fourth button opens the arbitrary-chart dialog in place of Judd.
            if (param0 >= 14) btnC[3].setText("任意色度図");
            colB=btnC[0].getBackground();
            btnC[param1].setBackground(Color.GREEN );
        } else {
            p1C.setLayout(new GridLayout(1,4));
        }
        // Each box starts in the state of its mode field; the Y box is left out on screen 7, where
        // evL also ignores it.
        if (param1s > 0 || param0 == 4) {
            p1C.add(chk_ct);
            if (bbMode == 1) chk_ct.setSelected(true);
            p1C.add(chk_co);
            if (xyMode == 1) chk_co.setSelected(true);
            p1C.add(chk_tr);
            if (triMode == 1) chk_tr.setSelected(true);
            if (param0 != 7) {
                p1C.add(chk_Y);
                if (rgbMode == 2) chk_Y.setSelected(true);
            }
        }
        p10.add(p1C,"North");
        // The override derives the plot geometry on every paint, so resizing needs no listener. It
        // first fixes dx at a tenth of the width and centres a square vertically; if that leaves
        // under a tenth of the height, it fixes dy and centres horizontally. For w1=350, h1=300:
        // dx=35, dy=(300-280)/2=10 is below 30, so dy=30 and dx=(350-240)/2=55, giving a 240-pixel
        // square with x0=55, y0=270.
        p1=new JPanel() {
            public void paint(Graphics g) {
                super.paint(g);
                w1=getWidth(); h1=getHeight();
                dx=w1/ 10; dy=(h1-(w1-2*dx))/2;
                if (dy< h1/10) { dy=h1/10; dx=(w1-(h1-2*dy))/2; }
                x0=dx; y0=h1-dy;  // 座標系の原点
                paint1(g);
            }
        };
        p10.add(p1);
        p10.setBorder(border1); // 作画画面
        // Screens 4 and 7 place p10 inside panelC next to their tables; every other screen puts it
        // straight into the content pane.
        if (param0 == 4) initM(); // マトリクス入力
        else if (param0 == 7) initA(); // 面積表示
        else cont.add(p10);
        // A combo change fires DESELECTED then SELECTED; skipping the first avoids a second full
        // redraw.
        ItemListener cb0L= new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) return;
                w1b=0;
                repaint();
            }
        };
        cb0.addItemListener(cb0L);
        // One listener serves every checkbox and button. Each branch flips a mode and falls
        // through to the common cache reset and repaint at the end; the only early exit is the Y
        // box on screen 7.
        ActionListener evL= new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object obj=e.getSource();
                if (obj == chk0) {
                    // Turning numbers/axes off also drops a selected ellipse, since flagE 100+n
                    // becomes 0, and disables the interpolation menu.
                    if (chk0.isSelected()) {
                        btnM.setEnabled(true);
                        flagE=1;
                    } else {
                        btnM.setEnabled(false);
                        flagE=0;
                    }
                }
                else if (obj == chk_ct) bbMode=1-bbMode;
                else if (obj == chk_co) xyMode=1-xyMode;
                else if (obj == chk_tr) triMode=1-triMode;
                else if (obj == chk_Y) {
// 面積表示モードではY値可変は無効
                    if (param0 == 7) return;
                    // rgbMode cycles 1, 2, 1; returning to 1 restores yVal to 100 so colours are
                    // full brightness again.
                    rgbMode++;
                    if (rgbMode > 2) rgbMode=1;
                    if (rgbMode == 1) yVal=100;
                }
                else if (obj == btnM) {
                    // The dialog is modal, so this line blocks until it is closed and the repaint
                    // below already uses its new settings.
                    dialogE=new MyDialogE();
                }
                else {
                    // Every chart button is reset to the default colour before the clicked one is
                    // marked, so exactly one stays green.
                    for (int i=0; i < 4; i++) {
                        btnC[i].setBackground(colB);
                        if (obj == btnC[i]) {
                            btnC[i].setBackground(Color.GREEN);
                            param1=i;
                            if (param0 >= 14 && i == 3) {
                                // Chart 4 is the projective map held in abc0/iabc0; the modal
                                // dialog returns only after its coefficients are set or the dialog
                                // is closed.
                                param1=4; dialogC=new MyDialogC();
                            }
                        }
                    }
                }
                w1b=0;
                repaint();
            }
        };
        chk0.addActionListener(evL);
        chk_ct.addActionListener(evL);
        chk_co.addActionListener(evL);
        chk_tr.addActionListener(evL);
        chk_Y.addActionListener(evL);
        btnM.addActionListener(evL);
        if (param1s > 0) for (int i=0; i < 4; i++) 
            btnC[i].addActionListener(evL);
        // A click outside the ellipse plot area only matters in the top-right brightness box with
        // rgbMode 2: left button lowers yVal by 5, others raise it, clamped to 0..100. Inside the
        // plot, with numbers shown, a left click asks paint1Ell for the nearest centre, and from
        // param0 12 any other button interpolates an ellipse at the point.
        p1.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int x=e.getX(),y=e.getY(),k=cb0.getSelectedIndex();
                if (param0 < 10 || k <= 0 || x <= dx || x >= w1-dx || y <= dy || y >= h1-dy) {
                    if (rgbMode == 2 && x > w1*4/5 && y < dy/2) {
                        if (e.getButton() == MouseEvent.BUTTON1) yVal-=5;
                        else yVal+=5;
                        if (yVal < 0) yVal=0;
                        if (yVal > 100) yVal=100;
                        w1b=0; repaint();
                    }
                    return;
                }
                if (flagE > 0) {
                    Ex=x; Ey=y; mGrd=0;
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // Clearing mijk and mInt makes the zoom inset show the selected tabulated
                        // ellipse instead of an earlier interpolation.
                        flagE=2; mijk=-1; mInt=0;
                    } else if (param0 >= 12) {
                        // calcEll_int reads the click from Ex,Ey set just above.
                        flagE=1; mInt=1; calcEll_int( 0 );
                    }
                }
                w1b=0;
                repaint();
            }
        });
        // Moving only records the position; the cached image stays valid, so repaint redraws just
        // the readout.
        p1.addMouseMotionListener(new MouseMotionListener() {
            public void mouseMoved(MouseEvent e) {
// 色度値表示
                xpos = e.getX(); ypos = e.getY();
                repaint();
            }
            public void mouseDragged(MouseEvent e) {}
        } );
        // Each wheel notch over the brightness box moves yVal by 5 in the wheel's direction,
        // clamped to 0..100.
        p1.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                int x=e.getX(),y=e.getY();
                if (x > w1*4/5 && y < dy/2) {
                    if (rgbMode == 2) {
                        yVal+=e.getWheelRotation()*5;
                        if (yVal < 0) yVal=0;
                        if (yVal > 100) yVal=100;
                        w1b=0; repaint();
                    }
                }
            }
        });
        // Fills xy and the input fields from the default preset, so Calc has values before the
        // user types any.
        if (param0 == 4) setRGBW();
        p1.requestFocus ();
        // RGBModel is 0 here, so this loads the sRGB columns and marks the inverse stale before
        // the first paint.
        setRGBModel();
        repaint();
    }

    /**
     * Area screen: two 3x5 grids with a header row, an area row and a percent row, and columns for
     * name, Red, Green, Blue and Total. paint1Area writes rows 1 and 2, columns 1 to 4.
     */
    public void initA() {
        panelC.setLayout(new GridLayout(1,2));
        panelC.add(p10);
        panelE.setLayout(new GridLayout(2,1));
// 領域面積　出力
        panelE1.setLayout(new BorderLayout());
        labE1h.setText("色度図内部の面積");
        panelE1.add(labE1h,"North"); setBF1(labE1h);
        panelE1m.setLayout(new GridLayout(3,5));
        for (int i=0; i < 3; i++) {
            for (int j=0; j < 5; j++) {
                if (i == 0) labE1[i][j]=new JLabel("",JLabel.CENTER);
                else labE1[i][j]=new JLabel("",JLabel.RIGHT);
                setBF1(labE1[i][j]);
                labE1[i][j].setOpaque(true);
                panelE1m.add(labE1[i][j]);
            }
        }
        labE1[0][1].setText("Red"); labE1[0][2].setText("Green");
        labE1[0][3].setText("Blue"); labE1[0][4].setText("Total");
        labE1[1][0].setText("Area　"); labE1[2][0].setText("　　(%)　");
        for (int i=0; i < 3; i++) labE1[i][0].setBackground(col1);
        for (int i=0; i < 3; i++)
            for (int j=1; j < 4; j++) labE1[i][j].setBackground(col2);
        for (int i=0; i < 3; i++) labE1[i][4].setBackground(col3);
        panelE1.add(panelE1m);
        panelE.add(panelE1);
        panelE2.setLayout(new BorderLayout());
// トライアングル内部の面積　出力
        labE2h.setText("カラートライアングル内部の面積");
        panelE2.add(labE2h,"North"); setBF1(labE2h);
        panelE2m.setLayout(new GridLayout(3,5));
        for (int i=0; i < 3; i++) {
            for (int j=0; j < 5; j++) {
                if (i == 0) labE2[i][j]=new JLabel("",JLabel.CENTER);
                else labE2[i][j]=new JLabel("",JLabel.RIGHT);
                setBF1(labE2[i][j]);
                labE2[i][j].setOpaque(true);
                panelE2m.add(labE2[i][j]);
            }
        }
        labE2[0][1].setText("Red"); labE2[0][2].setText("Green");
        labE2[0][3].setText("Blue"); labE2[0][4].setText("Total");
        labE2[1][0].setText("Area　"); labE2[2][0].setText("　　(%)　");
        for (int i=0; i < 3; i++) labE2[i][0].setBackground(col1);
        for (int i=0; i < 3; i++)
            for (int j=1; j < 4; j++) labE2[i][j].setBackground(col2);
        for (int i=0; i < 3; i++) labE2[i][4].setBackground(col3);
        panelE2.add(panelE2m);
        panelE.add(panelE2);
        panelC.add(panelE);
        cont.add(panelC, "Center");        
    }

    /**
     * Matrix screen: a 3x6 input grid (header, x row, y row for red, green, blue, white, plus
     * preset combo and Calc). Below it two 3x5 grids show mat1 and mat2 in columns 1 to 3, with
     * component names in columns 0 and 4.
     */
    public void initM() {
        panelN.setLayout(new GridLayout(3,6));
        String[] str0={"色度座標","Red","Green","Blue","White","x","y"};
        labN=new JLabel[7];    // 文字表示
        labN[0]=new JLabel(str0[0],JLabel.CENTER);
        labN[1]=new JLabel(str0[1],JLabel.CENTER);
        labN[2]=new JLabel(str0[2],JLabel.CENTER);
        labN[3]=new JLabel(str0[3],JLabel.CENTER);
        labN[4]=new JLabel(str0[4],JLabel.CENTER);
        labN[5]=new JLabel(str0[5],JLabel.CENTER);
        labN[6]=new JLabel(str0[6],JLabel.CENTER);
        for (int i=0; i < 2; i++) // 数値入力
            for (int j=0; j < 4; j++) tfN[i][j]=new JTextField();
        for (int i=0; i < 5; i++) {
            panelN.add(labN[i]); setBF1(labN[i]); 
        }
        panelN.add(labNcb); setBF1(labNcb);
        panelN.add(labN[5]); setBF1(labN[5]);
        for (int i=0; i < 4; i++) panelN.add(tfN[0][i]);
        panelN.add(cbN);
        panelN.add(labN[6]); setBF1(labN[6]);
        for (int i=0; i < 4; i++) panelN.add(tfN[1][i]);
        panelN.add(btnN);
        cont.add(panelN, "North");
// マトリクス出力
        panelC.setLayout(new GridLayout(1,2));
        panelC.add(p10);
        panelE.setLayout(new GridLayout(2,1));
// 行列１　変換行列／逆行列　出力
        panelE1.setLayout(new BorderLayout());
        panelE1.add(labE1h,"North"); setBF1(labE1h);
        panelE1m.setLayout(new GridLayout(3,5));
        for (int i=0; i < 3; i++) {
            for (int j=0; j < 5; j++) {
                // j*(j-4) is zero only for j=0 and j=4, the name columns, which are left-aligned;
                // the value columns align right.
                if (j*(j-4) == 0) labE1[i][j]=new JLabel("",JLabel.LEFT);
                else labE1[i][j]=new JLabel("",JLabel.RIGHT);
                setBF1(labE1[i][j]); labE1[i][j].setOpaque(true);
                panelE1m.add( labE1[i][j]);
            }
        }
        labE1[0][0].setText("　X");
        labE1[1][0].setText("　Y ="); labE1[2][0].setText("　Z");
        labE1[0][4].setText("　R"); labE1[1][4].setText("　G  ");
        labE1[2][4].setText("　B");
        for (int i=0; i < 3; i++) labE1[i][0].setBackground(col1);
        for (int i=0; i < 3; i++)
            for (int j=1; j < 4; j++) labE1[i][j].setBackground(col2);
        for (int i=0; i < 3; i++) labE1[i][4].setBackground(col3);
        panelE1.add(panelE1m);
        panelE.add(panelE1);
        panelE2.setLayout(new BorderLayout());
        panelE2.add(labE2h,"North"); setBF1(labE2h);
        panelE2m.setLayout(new GridLayout(3,5));
        for (int i=0; i < 3; i++) {
            for (int j=0; j < 5; j++) {
                if (j*(j-4) == 0) labE2[i][j]=new JLabel("",JLabel.LEFT);
                else labE2[i][j]=new JLabel("",JLabel.RIGHT);
                setBF1(labE2[i][j]); 
                labE2[i][j].setOpaque(true);
                panelE2m.add(labE2[i][j]);
            }
        }
        labE2[0][0].setText("　R"); labE2[1][0].setText("　G ="); labE2[2][0].setText("　B");
        labE2[0][4].setText("　X"); labE2[1][4].setText("　Y  "); labE2[2][4].setText("　Z");
        for (int i=0; i < 3; i++) labE2[i][0].setBackground(col3);        
        for (int i=0; i < 3; i++)
            for (int j=1; j < 4; j++) labE2[i][j].setBackground(col2);
        for (int i=0; i < 3; i++) {
            labE2[i][4].setBackground(col1);
        }
        panelE2.add(panelE2m);
        panelE.add(panelE2);
        panelC.add(panelE);
        cont.add(panelC, "Center");
// ボタン入力　リスナ
        ActionListener evNL= new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object obj=e.getSource();
                if (obj == btnN) calcM();
                repaint();
            }
        };
        btnN.addActionListener(evNL);
// RGB色度座標選択リスナ
        ItemListener cbNL= new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) return;
                if (e.getSource() == cbN) setRGBW();
                repaint();
            }
        };
        cbN.addItemListener(cbNL); 
    }

    /**
     * Half the 2D cross product of the two edges from the first point. For (0,0),(1,0),(0,1):
     * ((0-0)*(0-0)-(1-0)*(1-0))/2 = -0.5, so a counter-clockwise turn in chart axes is negative.
     * Callers sum these over fans from a fixed centre.
     */
    public double calcArea(double x1, double y1, double x2, double y2, double x3, double y3) {
// 3点を頂点とする三角形の符号付き面積（時計回りで正）
       return ((x3-x1)*(y2-y1)-(x2-x1)*(y3-y1))/2.;
    }

    public void calcCP(double x1, double y1, double x2, double y2, double x3, double y3,
        double x4, double y4, double[] xy) {
/*  直線ABと直線CDの交点を求める。直線ABを x = x1+t(x2-x1), y = y1+t(y2-y1)、
    直線CDを x = x3+s(x4-x3), y = y3+s(y4-y3) で表し、tを求めて代入する。
*/
        double t=(-(x3-x1)*(y4-y3)+(x4-x3)*(y3-y1))/
            (-(x2-x1)*(y4-y3)+(x4-x3)*(y2-y1));
        // Example: A(0,0), B(1,1), C(0,1), D(1,0) gives numerator 1 and denominator 2, so t=0.5
        // and the result is (0.5,0.5). Parallel lines make the denominator 0, giving an infinite
        // or NaN result.
        xy[0]=x1+t*(x2-x1); xy[1]=y1+t*(y2-y1);
    }

    /**
     * Cramer's rule helper: copies mat with column k replaced by vec and expands the determinant
     * along row 0. k = -1 matches no column, so it returns det(mat) itself.
     */
    public double calcDet(double[][] mat, double[] vec, int k) {
        double tmp[][]=new double[3][3];
        for (int i=0; i < 3; i++)
            for (int j=0; j < 3; j++) {
                if (j == k) tmp[i][j]=vec[i]; else tmp[i][j]=mat[i][j];
            }
        return
          tmp[0][0]*(tmp[1][1]*tmp[2][2]-tmp[1][2]*tmp[2][1])
        - tmp[0][1]*(tmp[1][0]*tmp[2][2]-tmp[1][2]*tmp[2][0])
        + tmp[0][2]*(tmp[1][0]*tmp[2][1]-tmp[1][1]*tmp[2][0]);
    }

    /**
     * Turns the pixel Ex,Ey into chart coordinates (u0,v0 kept for the mask lookup), then into xy
     * when the chart is not xy, because ell is tabulated in xy. The first mesh triangle containing
     * the point supplies barycentric weights for all five ellipse columns. Otherwise, with
     * extrapolation on and the point inside the filled horseshoe, an outer triangle gives the
     * weights.
     */
    public void calcEll_int(int mGrd) {
        double bi[]=new double[3], u=nx/ 10.*(Ex-x0)/(w1-2*dx),u0=u,
            v=ny/ 10.*(y0-Ey)/(h1-2*dy),v0=v; 
        // Four slots so that k[3] repeats k[0] and the third edge, from vertex 2 back to 0, can be
        // read as k[j] to k[j+1].
        int[] k=new int[4];
        mijk=-1; // 該当領域なし
        if (param1 > 0) {
            double uv[]=uv2xy(u,v);
            u=uv[0]; v=uv[1]; 
        }
        for (int i=0; i < nijk; i++) {
            for (int j=0; j < 4; j++) k[j]=eijk[i][j%3]-1;
            int flag=1;
            for (int j=0; j < 3; j++) {     // 領域内に点があるか検索
                double x0=u-ell[k[j]][0], y0=v-ell[k[j]][1],
                    x1=ell[k[j+1]][0]-ell[k[j]][0];
                // bi[j] is the 2D cross product of (P - Vj) with the edge Vj to Vj+1. Its sign
                // tells the side of that edge, and its size is twice the area of triangle
                // P,Vj,Vj+1, the weight of the vertex opposite that edge.
                bi[j]=x0*(ell[k[j+1]][1]-ell[k[j]][1])-y0*x1;
                // A positive value puts the point outside this edge with the mesh's vertex order,
                // so the triangle is abandoned.
                if (bi[j] > 0) { flag=0; break; }
            }
            if (flag == 1) { // 領域ijkへの内挿。点が三角内に含まれるとき
                // Vertex 0 is weighted by bi[1] (edge 1-2), vertex 1 by bi[2] and vertex 2 by
                // bi[0]. If P equals vertex 0, then bi[0] and bi[2] are 0 and vertex 0 gets weight
                // 1.
                double s=bi[0]+bi[1]+bi[2];
                for (int j=0; j < 5; j++)
                    ellC[j]=ell[k[0]][j]*bi[1]/s+ell[k[1]][j]*bi[2]/s +ell[k[2]][j]*bi[0]/s;
                // The first match wins, so a point on an edge shared by two triangles takes the
                // lower-numbered one.
                mijk=i; mInt=1;
                return;
            }
        }
// 外周の領域からの外挿
        if (mExt == 0) return;
        // The click is inside the plot, so u0 and v0 lie within 0..1 and the indices within
        // 0..100.
        if (ellI[(int)(u0*100)][(int)(v0*100)] == 0) return;
        // Outer triangles skip the test on edge 0-1, so the point may lie beyond that edge; the
        // weights can then fall outside 0..1. The centre is the point itself and only a, b and the
        // angle are blended.
        for (int i=0; i  < nijk; i++) {
            if (eijk[i][3] == 0) continue;
            for (int j=0; j < 4; j++) k[j]=eijk[i][j%3]-1;
            int flag=1;
            for (int j=0; j < 3; j++) {    // 領域内に点があるか検索
                double x0=u-ell[k[j]][0], y0=v-ell[k[j]][1],
                    x1=ell[k[j+1]][0]-ell[k[j]][0];
                bi[j]=x0*(ell[k[j+1]][1]-ell[k[j]][1])-y0*x1;
                if (j > 0 && bi[j] > 0) { flag=0; break; }
            }
            if (flag == 1) {   // 領域ijkからの外挿
                ellC[0]=u; ellC[1]=v;
                double s=bi[0]+bi[1]+bi[2];
                for (int j=2; j < 5; j++)
                    ellC[j]=ell[k[0]][j]*bi[1]/s+ell[k[1]][j]*bi[2]/s 
                    +ell[k[2]][j]*bi[0]/s;
                mijk=i; mInt=2;
                return;
            } 
        }
    }
 
    /**
     * Solves mat*a = e_i by Cramer's rule for each unit vector e_i and stores the solution as
     * column i of inv. A singular matrix gives det0 = 0 and infinite or NaN entries.
     */
    public void calcInv(double[][] mat, double[][] inv) {
        double[] a=new double[3];
        for (int i=0; i < 3; i++) {
            for (int j=0; j < 3; j++) {
                a[j]=0.;
                if (j == i) a[j]=1.;
            }  
            double det0=calcDet(mat,a,-1), 
            a0=calcDet(mat,a,0)/det0,
            a1=calcDet(mat,a,1)/det0, 
            a2=calcDet(mat,a,2)/det0;
            inv[0][i]=a0; inv[1][i]=a1; inv[2][i]=a2;
        }
    }

    public void calcM() {
// 入力色度値を xy[j][k] テーブルに格納し、
// 白色点を再現する各原色の輝度係数から XYZ <- RGB 変換行列を求める
        double[][] mat=new double[3][3];
        double[] a=new double[3];
    	DecimalFormat df0=new DecimalFormat("0.0000 ");
        double det0,a0,a1,a2;
        for (int i=0; i < 4; i++) {
            for (int j=0; j < 2; j++) {
                try {
                    // A parse error shows a message but does not stop; that entry keeps its
                    // previous value in xy.
                    xy[j][i] =Double.parseDouble(tfN[j][i].getText());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(pf, labN[i+1].getText()+":　"+tfN[j][i].getText(), "error", JOptionPane.ERROR_MESSAGE);
                }
            } 
            xy[2][i]=1.-xy[0][i]-xy[1][i];
            // Snapping tiny z to 0 lets a primary on the x+y=1 edge pass the z<0 test despite
            // rounding, e.g. x=0.7347, y=0.2653.
            if (Math.abs(xy[2][i]) < 1.0e-6) xy[2][i]=0.;
            // y must be positive because every column below divides by y.
            if (xy[0][i] < 0 || xy[1][i] <= 0 || xy[2][i] < 0)  {
                JOptionPane.showMessageDialog(pf, labN[i+1].getText()+":　x or y or z=1-x-y", "error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        for (int i=0; i < 3; i++) {
            // mat columns are the primary XYZ values for Y=1, and a is the white XYZ for Y=1.
            // Solving mat*(a0,a1,a2)=a gives each primary's luminance so that R=G=B=1 reproduces
            // the white point.
            for (int j=0; j < 3; j++) mat[i][j]=xy[i][j]/xy[1][j];
            a[i]=xy[i][3]/xy[1][3];
        }
        // Cramer's rule gives each primary's luminance. Row 1 of mat is all ones and a[1] is 1, so
        // a0+a1+a2 = 1: R=G=B=1 gives Y=1.
        det0=calcDet(mat,a,-1); 
        a0=calcDet(mat,a,0)/det0; a1=calcDet(mat,a,1)/det0; 
        a2=calcDet(mat,a,2)/det0;
        // Column j is primary j's (x/y, 1, z/y) scaled by its luminance aj, so the Y row of mat1
        // is just a0, a1, a2.
        mat1[0][0]=a0*xy[0][0]/xy[1][0]; mat1[0][1]=a1*xy[0][1]/xy[1][1]; 
        mat1[0][2]=a2*xy[0][2]/xy[1][2];
        mat1[1][0]=a0;   mat1[1][1]=a1;   mat1[1][2]=a2;
        mat1[2][0]=a0*xy[2][0]/xy[1][0]; mat1[2][1]=a1*xy[2][1]/xy[1][1]; 
        mat1[2][2]=a2*xy[2][2]/xy[1][2];
// 逆行列の計算
        calcInv(mat1,mat2);
        for (int i=0; i < 3; i++) {
            for (int j=1; j < 4; j++) {
                labE1[i][j].setText(""+df0.format(mat1[i][j-1]));
                labE2[i][j].setText(""+df0.format(mat2[i][j-1]));
            }
        }
        // RGBModel 2 makes setRGBModel copy mat1 into XR..ZB and mark both caches stale, so the
        // next paint recolours the horseshoe with these primaries.
        RGBModel=2; setRGBModel();
    }

    /**
     * The local mode selects the horseshoe style: 0 polyline, 1 smooth outline, above 1 colour
     * fill through paint1IN; it is set to 2 here. Overlays drawn into offg become part of the
     * cached image, while the readout and blackbody curve go onto g0 on every call.
     */
    public void paint1(Graphics g0) {
        int xs=0, ys=0, x1=0, y1=0, x2=0, y2=0, mode=2;
        double u=0, v=0, td=0;
        g0.setFont(new Font("Monospaced",Font.PLAIN,12));
        // Fast path: nothing that shapes the image has changed, so the cached image is reused.
        if (w1 == w1b && h1 == h1b && param1 == param1b) {
            g0.drawImage(offs,0,0,this);
            paint1XYRGB(g0);
            if (bbMode == 1) paint1BB(g0);
            return;
        }
        offs = createImage(w1,h1); offg=offs.getGraphics();
        offg.setColor(Color.WHITE); offg.fillRect(0,0,w1,h1);
        w1b=w1; h1b=h1; param1b=param1;
        String[] f={"x","y"};
        nx=ny=10;
        // uv and u'v' values stay below 0.7, so those charts use 7 divisions and the axes end at
        // 0.7.
        if (param1 == 1 || param1 ==2) nx=ny=7;
// 座標枠
        for (int i=0; i <= nx; i++) {
            offg.setColor(new Color(0xDDDDDD));
            // w1-x0-dx is the plot width, since x0 equals dx; column i sits at i/nx of it and is
            // labelled i/10.
            offg.drawLine(x0+(w1-x0-dx)*i/nx,dy,x0+(w1-x0-dx)*i/nx,y0);
            offg.setColor(Color.BLUE);
            offg.drawString(""+i/ 10.,x0+(w1-x0-dx)*i/nx-10,y0+15);
        }
        for (int i=0; i <= ny; i++) {
            offg.setColor(new Color(0xDDDDDD));
            offg.drawLine(x0,y0-(y0-dy)*i/ny,w1-dx,y0-(y0-dy)*i/ny);
            offg.setColor(Color.BLUE);
            offg.drawString(""+i/ 10.,x0-20,y0-(y0-dy)*i/ny+5);
        } 
// (x,y)座標軸　表示．
        offg.setColor(Color.BLACK);
        // Chart 0 is labelled x,y; charts 1 and 3 u,v; charts 2 and 4 u',v'.
        if (param1 <= 0) {
            offg.drawString(f[0],w1/2,h1-10);
            offg.drawString(f[1],5,y0/2);
        } else {
            if (param1 == 1 | param1 == 3) {
               offg.drawString("u",w1/2,h1-10);
               offg.drawString("v",5,y0/2); 
            } else {
               offg.drawString("u'",w1/2,h1-10);
               offg.drawString("v'",5,y0/2); 
            }
        }
// 馬蹄形
        offg.setColor(Color.BLUE);
        if (mode == 0) {
            for (int i=0; i < lxy.length; i++) {
                x1=x0+(int) ((w1-x0-dx)*lxy[i][1]);
                y1=y0-(int) ((y0-dy)*lxy[i][2]);
                if (i > 0) offg.drawLine(x2,y2,x1,y1);
                else {
                    xs=x1; ys=y1;
                }
                x2=x1; y2=y1;
            }
            offg.drawLine(x2,y2,xs,ys);
        }
        else if (mode == 1) {
            // Cubic Bezier through each pair of locus rows: the first control point continues the
            // previous tangent, and the second lies one third of a chord length back along the
            // direction from the previous row to the next.
            for (int i=0; i < lxy.length-2; i++) {
                double u0=lxy[i][1], v0=lxy[i][2], 
                    u1=lxy[i+1][1], v1=lxy[i+1][2], 
                    u2=lxy[i+2][1], v2=lxy[i+2][2], t1, t2;
                if (i == 0) {
                    t1=u1-u0; t2=v1-v0;
                    td=Math.sqrt(t1*t1+t2*t2);
                    t1/=td; t2/=td;
                    u=u0+t1*td/3.; v=v0+t2*td/3.;
                }
                t1=u2-u0; t2=v2-v0;
                double s=Math.sqrt(t1*t1+t2*t2);
                t1/=s; t2/=s;
                double uc=u1-t1*td/3., vc=v1-t2*td/3.;
                for (int j=0; j <= 10; j++) {
                    double tt=j/ 10.;
                    double px=u0*(1-tt)*(1-tt)*(1-tt)+u*3*(1-tt)*(1-tt)*tt+
                        uc*3*(1-tt)*tt*tt+u1*tt*tt*tt;
                    double py=v0*(1-tt)*(1-tt)*(1-tt)+v*3*(1-tt)*(1-tt)*tt+
                        vc*3*(1-tt)*tt*tt+v1*tt*tt*tt;
                    x1=x0+(int) ((w1-x0-dx)*px);
                    y1=y0-(int) ((y0-dy)*py);
                    if (i+j > 0) offg.drawLine(x2,y2,x1,y1);
                    else {
                        xs=x1; ys=y1;
                    } 
                    x2=x1; y2=y1;
                }
                // 補助点
                offg.drawRect(x2-1,y2-1,2,2);
                double e1=u2-u1, e2=v2-v1;
                td=Math.sqrt(e1*e1+e2*e2);
                u=u1+t1*td/3.; v=v1+t2*td/3.;
            }
            offg.drawLine(x2,y2,xs,ys);
        }
// 枠
        offg.setColor(Color.BLACK);
        offg.drawRect(x0,dy,w1-x0-dx,y0-dy);
        offg.setColor(Color.GRAY);
        // The x+y=1 diagonal is the edge of the valid xy region and is drawn only on the xy chart.
        if (param1 == 0) offg.drawLine(x0,dy,w1-dx,y0);
// 馬蹄形内部
        if (mode >1) paint1IN(offg);
        if (param0 >= 10) paint1Ell(offg);
        if (param0 == 7) paint1Area();
// Safetyレポート
        if (param0 == 1 && param1 == 0) paint1Safety(offg);
// トライアングル
        if (param0 == 3 && param1 == 0) paint1Triangle(offg,0);
        if (triMode == 1) paint1Triangle(offg,1);
        // Drawn after the cached image so cursor moves and brightness changes cost no rebuild.
        g0.drawImage(offs,0,0,this);
        paint1XYRGB(g0);
        if (bbMode == 1) paint1BB(g0);
    }

    /**
     * Samples the locus with the same Bezier as paint1IN and colours each sample. On this screen
     * rgbMode is 1 and yVal 100, so the largest channel becomes exactly 1 and a channel below 1 is
     * no longer dominant. m follows the dominant primary from blue to green to red and back,
     * recording each switch point in xym and adding the fan triangle from white to each step into
     * area1[m].
     */
    public void paint1Area() { // 面積の表示
        double[][] xy=new double[3][2];
        double u=0,v=0,pu=0,pv=0,t1,t2,td=0;
        int m=2; // 現在の色領域 Red=0,Green=1,Blue=2
        xc=XW; yc=YW;
        for (int i=0; i < 4; i++) {
		  area1[i]=area2[i]=area1p[i]=area2p[i]=0.;
		}
        if (param1 != 0) {
            double vv[]=xy2uv(xc,yc);
            xc=vv[0]; yc=vv[1];
        }
        for (int i=0; i < lxy.length; i++) {
            double xa=lxy[i][1],ya=lxy[i][2],xb,yb,xn,yn;
            if (param1 != 0) {
                double vv[]=xy2uv(xa,ya);
                xa=vv[0]; ya=vv[1];
            }
            if (i < lxy.length-2) {
               xb=lxy[i+1][1]; yb=lxy[i+1][2]; xn=lxy[i+2][1]; yn=lxy[i+2][2];
               if (param1 != 0) {
                   double vv[]=xy2uv(xb,yb);
                   xb=vv[0]; yb=vv[1]; 
                   vv=xy2uv(xn,yn);
                   xn=vv[0]; yn=vv[1]; 
               }
            }
            else if (i < lxy.length-1) {
               xb=lxy[i+1][1]; yb=lxy[i+1][2]; xn=lxy[0][1]; yn=lxy[0][2];
               if (param1 != 0) {
                   double vv[]=xy2uv(xb,yb);
                   xb=vv[0]; yb=vv[1]; 
                   vv=xy2uv(xn,yn);
                   xn=vv[0]; yn=vv[1]; 
               }
            }
            else {  
                xb=lxy[0][1]; yb=lxy[0][2]; 
                if (param1 != 0) {
                    double vv[]=xy2uv(xb,yb);
                    xb=vv[0]; yb=vv[1]; 
                }
                xn=xb; yn=yb;
            }
            if (i == 0 || i == lxy.length-1) {
                t1=xb-xa; t2=yb-ya;
                td=Math.sqrt(t1*t1+t2*t2);
                t1/=td; t2/=td;
                u=xa+t1*td/3.; v=ya+t2*td/3.;
            }
            t1=xn-xa; t2=yn-ya;
            double s=Math.sqrt(t1*t1+t2*t2);
            t1/=s; t2/=s;
            double uc=xb-t1*td/3., vc=yb-t2*td/3.;
            // Samples per segment are about three per pixel of its length, at least 5.
            int k=(int)(td*(y0-dy)*10./ny*3.);
            if (k < 5) k=5;
            for (int j=0; j <= k; j++) {
                double tt=(double) j/k;
                double px=xa*(1-tt)*(1-tt)*(1-tt)+u*3*(1-tt)*(1-tt)*tt+
                   uc*3*(1-tt)*tt*tt+xb*tt*tt*tt;
                double py=ya*(1-tt)*(1-tt)*(1-tt)+v*3*(1-tt)*(1-tt)*tt+
                   vc*3*(1-tt)*tt*tt+yb*tt*tt*tt;
                if (param1 == 0) xyz2rgb(px,py,1-px-py);
                else uv2rgb(px,py);
                // Each test checks only the channel of the current region, so the region can move
                // on just one step per sample and only in the order blue, green, red.
                if ( m == 2 && B < 1.) {
                    m= 1; xym[0][0]=px; xym[0][1]=py;
                }
                else if (m == 1 && G < 1.) { 
                    m= 0; xym[1][0]=px; xym[1][1]=py;
                }
                else if (m == 0 && R < 1.) { 
                    m= 2; xym[2][0]=px; xym[2][1]=py;
                }
                // Skipped at j=0, where pu,pv still hold the previous segment's last sample; that
                // sample equals this segment's first, so no area is lost.
                if (j > 0) area1[m]+=calcArea(xc,yc,pu,pv,px,py);
                pu=px; pv=py;
            }
            // 補助点
            double e1=xn-xb, e2=yn-yb;
            td=Math.sqrt(e1*e1+e2*e2);
            u=xb+t1*td/3.; v=yb+t2*td/3.;
        }
        DecimalFormat df1=new DecimalFormat("0.0% ");
        area1[3]=area1[0]+area1[1]+area1[2];
        for (int i=0; i < 4; i++) {
            // The percent row is each area over the total, so sign and chart scale cancel.
            area1p[i]=area1[i]/area1[3];
            labE1[1][i+1].setText(""+df3.format(area1[i]));
            labE1[2][i+1].setText(""+df1.format(area1p[i]));
        }
//  トライアングル内面積
        for (int i=0; i < 3; i++) {
            double vv[]=xy2uv(ts[i][0],ts[i][1]);
            xy[i][0]=vv[0]; xy[i][1]=vv[1];
        }
        // Each line from white through a switch point is cut with the triangle edge between the
        // two primaries it separates: blue to green with edge blue-green, green to red with
        // green-red, red to blue with red-blue.
        calcCP(xc,yc,xym[0][0],xym[0][1],xy[2][0],xy[2][1],xy[1][0],xy[1][1],xym3[0]);
        calcCP(xc,yc,xym[1][0],xym[1][1],xy[1][0],xy[1][1],xy[0][0],xy[0][1],xym3[1]);
        calcCP(xc,yc,xym[2][0],xym[2][1],xy[0][0],xy[0][1],xy[2][0],xy[2][1],xym3[2]);
        for (int i=0; i < 3; i++) {
            // i0 and i1 pick the two cut points beside vertex i. For red (i=0) they are 1 and 2,
            // the green/red and red/blue cuts; green uses 0 and 1; blue uses 2 and 0. Two fan
            // triangles from white to vertex i make up that primary's share.
            int i0=(4-i)%3, i1=(2-i)%3;
            area2[i]=calcArea(xc,yc,xym3[i0][0],xym3[i0][1],xy[i][0],xy[i][1])            
                   + calcArea(xc,yc,xy[i][0],xy[i][1],xym3[i1][0],xym3[i1][1]);
            area2[3]+=area2[i];
        }
        for (int i=0; i < 4; i++) {
            area2p[i]=area2[i]/area2[3];
            labE2[1][i+1].setText(""+df3.format(area2[i]));
            labE2[2][i+1].setText(""+df1.format(area2p[i]));
        }
    }

    /**
     * Turns the (T,u,v) table into xy, then into the current chart, and draws a 10-step Bezier per
     * segment straight onto the screen graphics. The start of each segment whose temperature is a
     * multiple of 1000 and at most 10000 gets a dot and a label: 10000, 5000, 4000, 3000 and 2000.
     */
    public void paint1BB(Graphics g0) { // 黒体放射軌跡
        double u=0,v=0,t1,t2,td=0;
        int k=10,hs=0,vs=0,hp=0,vp=0;
        double[][] tuvxy=new double[tuv.length][3];
    	double vv[];
        for (int i=0; i < tuv.length; i++) {
            tuvxy[i][0]=tuv[i][0];
            // x = 3u/(2u-8v+4) and y = 2v/(2u-8v+4), the inverse of the uv case in xy2uv.
            tuvxy[i][1]=3.*tuv[i][1]/(2*tuv[i][1]-8*tuv[i][2]+4);
            tuvxy[i][2]=2.*tuv[i][2]/(2*tuv[i][1]-8*tuv[i][2]+4);
        }
        for (int i=0; i < tuvxy.length-1; i++) {
            double xa=tuvxy[i][1], ya=tuvxy[i][2], xb, yb, xn, yn;
            if (param1 != 0) {
                vv=xy2uv(xa,ya);
                xa=vv[0]; ya=vv[1];
            }
            if (i < tuvxy.length-2) {
               xb=tuvxy[i+1][1]; yb=tuvxy[i+1][2]; xn=tuvxy[i+2][1]; yn=tuvxy[i+2][2];
               if (param1 != 0) {
                   vv=xy2uv(xb,yb);
                   xb=vv[0]; yb=vv[1]; 
                   vv=xy2uv(xn,yn);
                   xn=vv[0]; yn=vv[1]; 
               }
            }
            else {  
               // At the last segment there is no next row, so the end point stands in as the next
               // point.
               xb=tuvxy[i+1][1]; yb=tuvxy[i+1][2]; xn=xb; yn=yb;
               if (param1 != 0) {
                   vv=xy2uv(xb,yb);
                   xb=vv[0]; yb=vv[1]; 
                   vv=xy2uv(xn,yn);
                   xn=vv[0]; yn=vv[1]; 
               }
            }
            if (i == 0) {
                t1=xb-xa; t2=yb-ya;
                td=Math.sqrt(t1*t1+t2*t2);
                t1/=td; t2/=td;
                u=xa+t1*td/3.; v=ya+t2*td/3.;
            }
            t1=xn-xa; t2=yn-ya;
            double s=Math.sqrt(t1*t1+t2*t2);
            t1/=s; t2/=s;
            double uc=xb-t1*td/3., vc=yb-t2*td/3.;
            for (int j=0; j <= k; j++) {
                double tt=(double) j/k;
                double px=xa*(1-tt)*(1-tt)*(1-tt)+u*3*(1-tt)*(1-tt)*tt+
                   uc*3*(1-tt)*tt*tt+xb*tt*tt*tt;
                double py=ya*(1-tt)*(1-tt)*(1-tt)+v*3*(1-tt)*(1-tt)*tt+
                   vc*3*(1-tt)*tt*tt+yb*tt*tt*tt;
                int hn=x0+(int)((w1-x0-dx)*px*10./nx);
                int vn=y0-(int)((y0-dy)*py*10./ny);
                g0.setColor(Color.GRAY);
                if (j == 0) {
                    hs=hn; vs=vn;
                } else g0.drawLine(hp,vp,hn,vn);
                hp=hn; vp=vn;
            }
            int temp=(int) tuvxy[i][0];
            if (temp%1000 == 0 && temp <= 10000) {
                g0.setColor(Color.BLACK);
                g0.drawRect(hs,vs,1,1);
                g0.setColor(Color.GRAY);
                g0.drawString(""+temp,hs+5,vs+10);
            }
            // 補助点
            double e1=xn-xb, e2=yn-yb;
            td=Math.sqrt(e1*e1+e2*e2);
            u=xb+t1*td/3.; v=yb+t2*td/3.;
        }
        // The illuminants are drawn as red dots; the first two are labelled to the left and the
        // third below-right, keeping the close D65 and C labels apart.
        for (int i=0; i < astr.length; i++) {
            double xa=axy[i][0], ya=axy[i][1];
            if (param1 != 0) {
                vv=xy2uv(xa,ya);
                xa=vv[0]; ya=vv[1];
            }
            int hn=x0+(int)((w1-x0-dx)*xa*10./nx);
            int vn=y0-(int)((y0-dy)*ya*10./ny);
            g0.setColor(Color.RED);
            g0.drawRect(hn,vn,1,1);
            if (i < 2) g0.drawString(astr[i],hn-20,vn);
            else g0.drawString(astr[i],hn+5,vn+10);
        }
    }

    /**
     * Passes 0 to 24 draw each ellipse and record its displayed centre, axes, angle and area. Pass
     * 25 only traces an outline into Euv for the zoom inset: the selected ellipse if flagE is 100
     * or more, else ellipse 0. flag keeps flagE from before the loop, because a left-click search
     * may change flagE partway through.
     */
    public void paint1Ell(Graphics g0) {
        int k1,k2,k3,k4, nn=nDiv, hp=0,vp=0, flag=flagE; 
        double xe,ye,a0,b0,t0,x,y,a,b,t1,rr,tt,up=0,vq=0;
        double d2min=w1*w1+h1*h1;
        boolean flag2=true; // 楕円を作図するかどうか
        // When an interpolated ellipse is shown and the tabulated ones are switched off, their
        // data is still computed but not drawn.
        if (mInt != 0 && mEll != 1) flag2=false;
        // Clears the table while dataE is rebuilt; it is refilled at the end with the new values.
        setEllData( 0 );
        int k=cb0.getSelectedIndex();
        if ( k == 0 ) return;
        areaMax=0.; areaMin=1.;
        Graphics2D g2=(Graphics2D) g0;
        AffineTransform at0=g2.getTransform();
        g2.setColor(Color.BLACK);
        for (int i=0; i <= 25; i++) {
            int n=i%25;
            if (i == 25 && flagE >= 100) n=flagE-100;
            xe=ell[n][0]; ye=ell[n][1];
            a0=ell[n][2]; b0=ell[n][3];
            t0=ell[n][4]*Math.PI/ 180.;
            double areaS=0.;
            // On the xy chart an ellipse can be drawn as a rotated oval. The projective maps to
            // other charts do not keep axes, so there each outline is traced point by point, and
            // a, b, t1 are approximated from the images of the axis ends.
            if (param1 == 0 && i < 25) {
                x=xe; y=ye; a=a0; b=b0; t1=t0;
            } else { // uvに変換
                double ax=a0*Math.cos(t0), ay=a0*Math.sin(t0),
                    bx=b0*Math.cos(t0+Math.PI/2.),  
                    by=b0*Math.sin(t0+Math.PI/2.);
                double[] uc=xy2uv(xe,ye), ua=xy2uv(xe+ax,ye+ay), ub=xy2uv(xe+bx,ye+by);
                x=uc[0]; y=uc[1];
                a=Math.sqrt((ua[0]-x)*(ua[0]-x)+(ua[1]-y)*(ua[1]-y));
                b=Math.sqrt((ub[0]-x)*(ub[0]-x)+(ub[1]-y)*(ub[1]-y));
                t1=Math.atan2(ua[1]-y,ua[0]-x);
            }
// 中心点
            Euv0[0]=x; Euv0[1]=y;
            k1=x0+(int)((w1-x0-dx)*x*10./nx+.5);
            k2=y0-(int)((y0-dy)*y*10./ny+.5);
            // Pixel semi-axes include the k/7 magnification; they also place the number label.
            k3=(int)((w1-x0-dx)*a/ 7.*k*10./nx+.5);
            k4=(int)((y0-dy)*b/ 7.*k*10./ny+.5);
            rr=x; tt=y;
            g2.drawLine(k1,k2,k1,k2);
            double cosT1=Math.cos(t1), sinT1=Math.sin(t1);
            // AffineTransform takes (m00,m10,m01,m11,m02,m12), so this rotates by -t1 about
            // (k1,k2) in screen pixels. With screen y pointing down, the oval turns
            // counter-clockwise as the chart angle increases.
            AffineTransform at1
                =new AffineTransform(cosT1,-sinT1,sinT1,cosT1,k1,k2);
            if (param1 != 0 || i >= 25) {
// 楕円周上の点を変換して作図する
                double rMin=1., rMax=0., xm=0., ym=0.;
                double sinT=Math.sin(t0), cosT=Math.cos(t0);
                for (int j=0; j <= nn; j++) {
                    double t2=2.*Math.PI*j/nn;
                    double px=a0*Math.cos(t2)*k/ 7., py=b0*Math.sin(t2)*k/ 7.;
                    double[] vv=xy2uv(xe+px*cosT-py*sinT,ye+px*sinT+py*cosT);
                    double uu=vv[0], vw=vv[1];
                    // Squared distance from the mapped centre; the farthest and nearest points
                    // give the displayed semi-axes and the farthest one the angle.
                    double d1=(uu-rr)*(uu-rr)+(vw-tt)*(vw-tt);
                    if (d1 > rMax) { rMax=d1; xm=uu; ym=vw; }
                    if ( d1 < rMin) rMin=d1;
                    int hn=x0+(int)((w1-x0-dx)*uu*10./nx+.5);
                    int vn=y0-(int)((y0-dy)*vw*10./ny+.5);
                    if (i < 25) {
                        if (j > 0) {
                            if (flag2) g2.drawLine(hp,vp,hn,vn);
                            areaS+=calcArea(rr,tt,up,vq,uu,vw);
                        }
                        hp=hn; vp=vn; up=uu; vq=vw;
                    } else {
                        Euv[j][0]=uu; Euv[j][1]=vw;
                    }
                }
                if (i == 25) break;
                dataE[n][0]=rr; dataE[n][1]=tt;
                dataE[n][2]=Math.sqrt(rMax); dataE[n][3]=Math.sqrt(rMin); 
                // atan2 gives -180..180 degrees, so +180 moves it to 0..360; setEllData later
                // folds it below 180.
                dataE[n][4]=Math.atan2(ym-tt,xm-rr)*180./Math.PI+180.;
                areaE[n]=-areaS; // 周回方向により符号を反転

            } else { // 楕円の拡大表示
                g2.transform(at1);
                if (flag2) g2.drawOval(-k3,-k4,2*k3,2*k4);
                g2.setTransform(at0);
                dataE[n][0]=xe; dataE[n][1]=ye;
                dataE[n][2]=a0*k/ 7.; dataE[n][3]=b0*k/ 7.;
                dataE[n][4]=ell[n][4];
                // Area of an ellipse, pi*a*b, with a and b already magnified.
                areaE[n]=Math.PI*dataE[n][2]*dataE[n][3];
            }
// 楕円番号と軸の表示
            if (flagE > 0) {
                g0.setColor(Color.GRAY);
                if (flag2) g0.drawString(""+(n+1), k1+k3, k2);
                g0.setColor(Color.BLACK);
                for (int j=0; j < 2; j++) {
                    double r=dataE[n][2+j];
                    double th=(dataE[n][4]+90*j)*Math.PI/ 180.;
                    double ex=r*Math.cos(th), ey=r*Math.sin(th);
                    hp=x0+(int)((w1-x0-dx)*(rr+ex)*10./nx+.5);
                    vp=y0-(int)((y0-dy)*(tt+ey)*10./ny+.5);
                    int hn=x0+(int)((w1-x0-dx)*(rr-ex)*10./nx+.5);
                    int vn=y0-(int)((y0-dy)*(tt-ey)*10./ny+.5);
                    if (flag2) g2.drawLine(hp,vp,hn,vn);
                }
                // With a left click pending, the ellipse whose centre pixel is nearest to (Ex,Ey)
                // wins; d2min starts at the squared panel diagonal, so some ellipse is always
                // chosen. Pass 25 reads the updated flagE, so its outline is ready this same
                // paint.
                if (flag == 2) {
                    double d2=(Ex-k1)*(Ex-k1)+(Ey-k2)*(Ey-k2);
                    if (d2 < d2min ) {
                        d2min=d2; flagE=100+n;
                    }
                }
            }
            if (areaE[n] > areaMax) areaMax=areaE[n];
            if (areaE[n] < areaMin) areaMin=areaE[n];
        }
        // Now that dataE holds this paint's values, the table is written for magnification k.
        setEllData( k );
        if (mijk >= 0 || mGrd == 1) paint1Ell_int0(g0);
        if (mTri == 1) paint1Ell_tri(g0);
        // && binds tighter than ||: zoom when an ellipse is selected, or when a single
        // interpolation succeeded outside grid mode.
        if (flagE >= 100 || mijk >= 0 && mGrd == 0) paint1Ell_zoom(g0);
        if (flagE > 0) {
            g0.setColor(Color.GRAY);
            g0.drawString("(注)楕円を左ｸﾘｯｸで拡大表示、右ｸﾘｯｸで補間表示", 5, h1-1);        
        }
    }

    /**
     * Grid mode sweeps chart coordinates in steps of delta, turns each point into pixels in Ex,Ey
     * so that calcEll_int can take the click path, and draws each hit without axes or text. With
     * delta 0.05 and ny 10 that is about 19 by 17 queries. mijk is restored afterwards, while
     * Ex,Ey keep the last grid point.
     */
    public void paint1Ell_int0(Graphics g1){
        if (mGrd == 0) paint1Ell_int(g1,1);
        else {
            int mijk0=mijk;
            for (double i=delta; i < 1; i+=delta) {
                for (double j=delta; j < (ny-1.1)/10.; j+=delta) {
                    Ex=x0+(int)((w1-2*dx)*i*10./nx+.5);
                    Ey=y0-(int)((h1-2*dy)*j*10./ny+.5); 
                    calcEll_int(1);
                    if (mijk >= 0) paint1Ell_int(g1,0);
                }
            }
            mijk=mijk0;
        }
    }

    /**
     * Traces the interpolated ellipse ellC (in xy) at magnification k/7 into the current chart and
     * saves the outline in Euv for the zoom. With flag 1 it also draws the axes measured from the
     * traced points and a text line with the triangle's ellipse numbers and the measured centre,
     * semi-axes and angle.
     */
    public void paint1Ell_int(Graphics g1,int flag){
        int nn=nDiv,k1=0,k2=0,k3=0,k4=0; 
        double xe,ye,a,b,t0,sinT,cosT,uc,vc,rMax=0.,rMin=1.,xm=0.,ym=0.;
        double[]    vv;
        int k=cb0.getSelectedIndex();
        if ( k == 0 ) return;
        Graphics2D  g2=(Graphics2D) g1;
        g2.setFont(new Font("Monospaced",Font.PLAIN,12));
        g2.setColor(Color.GRAY);
        xe=ellC[0]; ye=ellC[1];
        a=ellC[2]; b=ellC[3]; t0=ellC[4]*Math.PI/ 180.;
        vv=xy2uv(xe,ye); uc=vv[0]; vc=vv[1];
        Euv0[0]=uc; Euv0[1]=vc;
        sinT=Math.sin(t0); cosT=Math.cos(t0);
        for (int j=0;j <= nn; j++) {
            double t2=2.*Math.PI*j/nn;
            double px=a*Math.cos(t2)*k/ 7., py=b*Math.sin(t2)*k/ 7.;
            vv=xy2uv(xe+px*cosT-py*sinT,ye+px*sinT+py*cosT);
            double uu=vv[0], vw=vv[1];
            Euv[j][0]=uu; Euv[j][1]=vw;
            double d1=(uu-uc)*(uu-uc)+(vw-vc)*(vw-vc);
            if (d1 > rMax) { rMax=d1; xm=uu; ym=vw; }
            if ( d1 < rMin) rMin=d1;
            k1=x0+(int)((w1-x0-dx)*uu*10./nx+.5);
            k2=y0-(int)((y0-dy)*vw*10./ny+.5);
            if (j > 0) g2.drawLine(k3,k4,k1,k2);
            k3=k1; k4=k2;
        } 
        if (flag == 0) return;
        double ra=Math.sqrt(rMax), rb=Math.sqrt(rMin);
        // atan2+180 lies in 0..360, and subtracting 180 above 180 leaves the axis direction in
        // 0..180.
        double a1=Math.atan2(ym-vc,xm-uc)*180./Math.PI+180.;
        if (a1 > 180.) a1-=180.;
        for (int j=0; j < 2; j++) {
            double r=ra;
            if (j == 1) r=rb;
            double t1=(a1+90*j)*Math.PI/ 180.;
            double ex=r*Math.cos(t1), ey=r*Math.sin(t1);
            g2.drawLine(x0+(int)((w1-x0-dx)*(uc+ex)*10./nx+.5),
                y0-(int)((y0-dy)*(vc+ey)*10./ny+.5),
                x0+(int)((w1-x0-dx)*(uc-ex)*10./nx+.5),
                y0-(int)((y0-dy)*(vc-ey)*10./ny+.5));
        }
        if (param1 == 0) g2.drawString("  i  j  k    x     y     a       b      θ", 0, dy/3);
        else g2.drawString("  i  j  k    u     v     a       b      θ", 0, dy/3);
        g2.drawString(" "+str2(eijk[mijk][0])+" "+str2(eijk[mijk][1])+" "+str2(eijk[mijk][2])+" "+df3.format(uc)+
            df3.format(vc)+df5.format(ra)+df5.format(rb)+df1.format(a1),0,dy*2/3);
    }

    /**
     * Draws every mesh triangle between ellipse centres, mapped into the current chart; i runs to
     * 3 and i%3 returns to the first vertex to close it.
     */
    public void paint1Ell_tri(Graphics g1) {
        int k1,k2,k3=0,k4=0;
        double[] vv;
        g1.setColor(Color.BLACK);
        for (int j=0; j < nijk; j++) {
            for (int i=0; i < 4; i++) {
                vv=xy2uv(ell[eijk[j][i%3]-1][0],ell[eijk[j][i%3]-1][1]);
                k1=(int) (x0+(w1-2*dx)*vv[0]*10./nx+.5);
                k2=(int) (y0-(h1-2*dy)*vv[1]*10./ny+.5);
                if (i > 0) g1.drawLine(k3,k4,k1,k2);
                k3=k1; k4=k2;
            }
        }
    }

    /**
     * Inset in the upper right of the plot (lower right on the u'v' chart), filled with colour
     * from the centre Euv0 out to each outline point in Euv. Scale r makes the larger of the two
     * extents fill 95 percent of the matching inset side.
     */
    public void paint1Ell_zoom(Graphics g1) {
        double xx0=Euv0[0],yy0=Euv0[1],xx1=Euv[0][0],yy1=Euv[0][1],r,xm,ym;
        double xMin=1.,xMax=0.,yMin=1.,yMax=0.;
        int k1=x0+(w1-2*dx)*6/10,k2=dy,k3=w1-dx,k4=dy+(h1-2*dy)*4/10;
        // k5 steps along each outline edge and k7, 1.25 times the inset width, steps along each
        // ray, enough for 2-pixel dots to cover the area.
        int k5=10, k7=(k3-k1)*5/4;
        if (param1 == 2) {
            k2=dy+(h1-2*dy)*6/10; k4=h1-dy;
        }  
        for (int i=0; i <= nDiv; i++) {
            if (Euv[i][0] < xMin) xMin=Euv[i][0];
            if (Euv[i][0] > xMax) xMax=Euv[i][0];
            if (Euv[i][1] < yMin) yMin=Euv[i][1];
            if (Euv[i][1] > yMax) yMax=Euv[i][1];
        }
        // Example: an inset 100 px wide and an x extent of 0.02 wider than the y extent give r =
        // 100/0.02*0.95 = 4750 px per chart unit.
        if (xMax-xMin > yMax-yMin) r=(k3-k1)/(xMax-xMin)*.95;
        else r=(k4-k2)/(yMax-yMin)*.95;
        xm=(xMin+xMax)/2; ym=(yMin+yMax)/2;
        g1.clearRect(k1,k2,k3-k1,k4-k2);
        g1.setColor(Color.BLACK);
        g1.drawRect(k1,k2,k3-k1,k4-k2);
        g1.setColor(Color.GRAY);
        if (flagE >= 100) { // 拡大表示の場合
            g1.drawString("No."+(flagE-99),(k1+k3)/2,k2-1);                    
        } else {
            if (mInt == 1) g1.drawString("補間楕円",(k1+k3)/2,k2-1);
            else g1.drawString("外挿楕円",(k1+k3)/2,k2-1);
        }
        // Pixel box of the outline's extent, labelled with its min and max chart values.
        int b1=(int)((k1+k3)/2.+(xMin-xm)*r+.5);
        int b2=(int)((k2+k4)/2.-(yMax-ym)*r+.5);
        int b3=(int)((k1+k3)/2.+(xMax-xm)*r+.5);
        int b4=(int)((k2+k4)/2.-(yMin-ym)*r+.5);
        g1.setColor(new Color(0xCCCCCC));
        g1.drawRect(b1,b2,b3-b1,b4-b2);
        g1.setColor(Color.BLUE);
        g1.drawString(""+df3.format(xMin),b1,k4+10);
        g1.drawString(""+df3.format(xMax),b3-20,k4+10);
        g1.drawString(""+df3.format(yMin),k3,b4);
        g1.drawString(""+df3.format(yMax),k3,b2);
        for (int i=1; i <= nDiv; i++) {
            double xx2=Euv[i][0], yy2=Euv[i][1];
            for (int j=0; j <= k5; j++) {
                double s=(double) j/k5;
                double xs=xx1*(1-s)+xx2*s, ys=yy1*(1-s)+yy2*s;
                for (int ii=0; ii <= k7; ii++) { // 色補間　作画
                    double u=xx0+(xs-xx0)*ii/k7, v=yy0+(ys-yy0)*ii/k7;
                    int hn=(int)((k1+k3)/2.+(u-xm)*r+.5),
                        vn=(int)((k2+k4)/2.-(v-ym)*r+.5);
                    if (param1 == 0) xyz2rgb(u,v,1-u-v);
                    else uv2rgb(u,v);
                    g1.setColor(new Color((float)R,(float)G,(float)B)); 
                    g1.fillRect(hn,vn,2,2);
                }
            }
            xx1=xx2; yy1=yy2;
        }
    }

    /**
     * Fills the horseshoe: for every Bezier sample on the locus it draws kk+1 points along the ray
     * from the white point, each coloured from its own chromaticity, so the fill needs no polygon
     * test. Every point visited is also marked in ellI for extrapolation.
     */
    public void paint1IN(Graphics g1) { // 馬蹄形内部の色補間
        double u=0,v=0,t1,t2,td=0;
        double[]    vv;
        // A new mask per full redraw keeps it matched to the chart now drawn.
        ellI=new byte[101][101];
        int hs=0,vs=0,kk=w1*5/4;
        xc=XW; yc=YW; 
        if (param1 != 0) {
            vv=xy2uv(xc,yc);
            xc=vv[0]; yc=vv[1];
        }      
        int h0=x0+(int)((w1-x0-dx)*xc*10./nx);
        int v0=y0-(int)((y0-dy)*yc*10./ny);
        for (int i=0; i < lxy.length; i++) {
            double xa=lxy[i][1], ya=lxy[i][2], xb, yb, xn, yn;
            if (param1 != 0) {
                vv=xy2uv(xa,ya);
                xa=vv[0]; ya=vv[1];
            }
            if (i < lxy.length-2) {
               xb=lxy[i+1][1]; yb=lxy[i+1][2]; xn=lxy[i+2][1]; yn=lxy[i+2][2];
               if (param1 != 0) {
                   vv=xy2uv(xb,yb);
                   xb=vv[0]; yb=vv[1]; 
                   vv=xy2uv(xn,yn);
                   xn=vv[0]; yn=vv[1]; 
               }
            }
            else if (i < lxy.length-1) {
               xb=lxy[i+1][1]; yb=lxy[i+1][2]; xn=lxy[0][1]; yn=lxy[0][2];
               if (param1 != 0) {
                   vv=xy2uv(xb,yb);
                   xb=vv[0]; yb=vv[1]; 
                   vv=xy2uv(xn,yn);
                   xn=vv[0]; yn=vv[1]; 
               }
            }
            else {  
                xb=lxy[0][1]; yb=lxy[0][2]; 
                if (param1 != 0) {
                    vv=xy2uv(xb,yb);
                    xb=vv[0]; yb=vv[1]; 
                }
                xn=xb; yn=yb;
            }
            if (i == 0 || i == lxy.length-1) {
                t1=xb-xa; t2=yb-ya;
                td=Math.sqrt(t1*t1+t2*t2);
                t1/=td; t2/=td;
                u=xa+t1*td/3.; v=ya+t2*td/3.;
            }
            t1=xn-xa; t2=yn-ya;
            double s=Math.sqrt(t1*t1+t2*t2);
            t1/=s; t2/=s;
            double uc=xb-t1*td/3., vc=yb-t2*td/3.;
            // Roughly 1.5 samples per pixel of segment length, at least 5; fewer than paint1Area
            // needs, since here each sample spawns a whole ray.
            int k=(int)(td*(y0-dy)*10./ny*1.5);
            if (k < 5) k=5;
            for (int j=0; j <= k; j++) {
                double tt=(double) j/k;
                double px=xa*(1-tt)*(1-tt)*(1-tt)+u*3*(1-tt)*(1-tt)*tt+uc*3*(1-tt)*tt*tt+xb*tt*tt*tt;
                double py=ya*(1-tt)*(1-tt)*(1-tt)+v*3*(1-tt)*(1-tt)*tt+vc*3*(1-tt)*tt*tt+yb*tt*tt*tt;
                int hn=x0+(int)((w1-x0-dx)*px*10./nx);
                int vn=y0-(int)((y0-dy)*py*10./ny);
                if (j == 0) {hs=hn; vs=vn; }
                for (int jj=0; jj <= kk; jj++) { // 色補間　作画
                    double u2=xc+(px-xc)*jj/kk, v2=yc+(py-yc)*jj/kk;
                    ellI[(int)(u2*100)][(int)(v2*100)]=1;
                    int h=h0+(hn-h0)*jj/kk, w=v0+(vn-v0)*jj/kk;
                    if (param1 == 0) xyz2rgb(u2,v2,1-u2-v2);
                    else uv2rgb(u2,v2);
                    g1.setColor(new Color((float)R,(float)G,(float)B)); 
                    // Rays spread apart away from white, so 2-pixel dots are used there to close
                    // the gaps and 1-pixel dots near the centre.
                    if (Math.abs(u2-xc) < .1 && Math.abs(v2-yc) < .1) g1.fillRect(h,w,1,1);
                    else g1.fillRect(h,w,2,2);
                }
            }
            g1.setColor(Color.BLACK);
            g1.drawRect(hs,vs,1,1); 
            g1.setColor(Color.GRAY);
// 波長
            if (i == 0 || (i > 6 && i < 14)) g1.drawString("" + (int)lxy[i][0], hs-25, vs);
            else if ((i > 13 && i < 24) || i == lxy.length-1) g1.drawString("" + (int)lxy[i][0], hs+2, vs);
            // 補助点
            double e1=xn-xb, e2=yn-yb;
            // The next segment's first control point continues the tangent just used, keeping the
            // joints smooth.
            td=Math.sqrt(e1*e1+e2*e2);
            u=xb+t1*td/3.; v=yb+t2*td/3.;
        }
    }

    /**
     * Four quadrilateral regions given in xy, drawn in white over the fill; called only on the xy
     * chart, where nx is 10 and raw xy maps directly to the plot.
     */
    public void paint1Safety(Graphics g1) {
        double[][]      p1={{0.66,0.35},{0.57,0.35},{0.60,0.32},{0.69,0.32}} 
                        ,p2={{0.02,0.40},{0.18,0.37},{0.29,0.44},{0.24,0.75}}
                        ,p3={{0.08,0.17},{0.15,0.22},{0.21,0.16},{0.13,0.05}}
                        ,p4={{0.47,0.53},{0.43,0.49},{0.46,0.45},{0.52,0.48}};
        paint1Safety2(g1,p1);
        paint1Safety2(g1,p2);
        paint1Safety2(g1,p3);
        paint1Safety2(g1,p4);
    }

    /**
     * Joins the corners in listed order, from the first to the last.
     */
    public void paint1Safety2(Graphics g1, double[][] p) {
        int h0,v0,x=0,y=0;
        g1.setColor(Color.WHITE);
        for (int i=0; i < p.length; i++) {
            h0=x0+(int)((w1-x0-dx)*p[i][0]); 
            v0=y0-(int)((y0-dy)*p[i][1]);
            if (i > 0) g1.drawLine(x,y,h0,v0);
            x=h0; y=v0;
        }
    }

    /**
     * Mode 0 (screen 3): without chart buttons it draws four standard gamuts with legends on rows
     * 9 to 6; with buttons it compares sRGB with two four-primary polygons. Mode 1 draws the
     * current triangle in the current chart, after copying the calcM primaries into ts when
     * RGBModel is 2.
     */
    public void paint1Triangle(Graphics g1, int mode) {
        double[][]      p4=new double[4][2], p3=new double[3][2];
        if (mode == 0) {
            if (param1s == 0) {
		        paint1Triangle2(g1,tc,"CIE RGB",Color.RED,9);
                paint1Triangle2(g1,ts,"sRGB(D65)",Color.BLUE,8);
                paint1Triangle2(g1,ta,"Adobe RGB",Color.ORANGE,7);
                paint1Triangle2(g1,tn,"NTSC RGB",Color.BLACK,6);
            } else {
                g1.setColor(Color.RED);
                g1.drawString("３原色と４原色による色再現範囲比較",w1/3,dy*3/4);
                // First polygon: red, the yellow point, green, blue. The second, below, is red,
                // green, the cyan point, blue; the extra primary sits between its two neighbours
                // in the outline.
                for (int j=0; j < 2; j++) p4[0][j]=ts[0][j];
                p4[1][0]=0.44; p4[1][1]=0.54;
                for (int j=1; j < 3; j++) 
                    for (int i=0; i < 2; i++) p4[j+1][i]=ts[j][i];
                paint1Triangle2(g1,p4,"RGB + Yellow",Color.ORANGE,8);
                for (int j=0; j < 2; j++) 
                    for (int i=0; i < 2; i++) p4[j][i]=ts[j][i];
                p4[2][0]=0.12; p4[2][1]=0.40;
                for (int j=0; j < 2; j++) p4[3][j]=ts[2][j];
                paint1Triangle2(g1,p4,"RGB + Cyan",Color.BLUE,7);
                paint1Triangle2(g1,ts,"RGB",Color.BLACK,9);
            }
        } else {
            if (RGBModel == 2) {
                for (int i=0; i < 3; i++)
                    for (int j=0; j < 2; j++) ts[i][j]=xy[j][i];
            }
            double[] vv;
            for (int j=0; j < 3; j++) {
                vv=xy2uv(ts[j][0],ts[j][1]);
                p3[j][0]=vv[0]; p3[j][1]=vv[1];
            }
            paint1Triangle2(g1,p3,"",Color.BLUE,8);
        }
    }

    /**
     * Closed polygon: j runs to ts.length and the index wraps to 0, so each vertex gets a coloured
     * dot with a white ring. A non-empty name adds a legend line at grid column 7 and row k.
     */
    public void paint1Triangle2(Graphics g1, double[][] ts, String str, Color col, int k) {
        int h0,v0,x=0,y=0;
        for (int j=0; j <= ts.length; j++) {
            int i1=(j==ts.length)?0:j;
            h0=x0+(int)((w1-x0-dx)*ts[i1][0]*10./nx); 
            v0=y0-(int)((y0-dy)*ts[i1][1]*10./ny);
            if (j > 0) {
                g1.setColor(col);
                g1.drawLine(x,y,h0,v0);
                g1.fillOval(h0-2,v0-2,4,4);
                g1.setColor(Color.WHITE);
                g1.drawOval(h0-3,v0-3,6,6);
            }
            x=h0; y=v0;
        }
        if (str.equals("") ) return;
        g1.setColor(col);
        h0=x0+(w1-x0-dx)*7/nx; v0=y0-(y0-dy)*k/ny;
        x=x0+(w1-x0-dx)*8/nx;
        g1.drawLine(h0,v0-3,x-5,v0-3);
        g1.drawString(str,x,v0);            
    }

    /**
     * The brightness box appears only in rgbMode 2. The readout maps the cursor pixel back to
     * chart coordinates (the inverse of the plot mapping) and shows the colour xyz2rgb gives
     * there, only while the cursor is strictly inside the plot.
     */
    public void paint1XYRGB(Graphics g1) { // 色度値表示
        if (rgbMode == 2) {
            g1.setColor(Color.GREEN);
            g1.drawRect(w1*4/5,0,w1/5-1,dy/2+1);
            g1.drawString("　Y = "+yVal+" %", w1*4/5,dy/2-2);
        }
        if (xyMode == 1 && xpos > x0 && xpos < w1-dx && ypos > dy && ypos < y0) {
            // Example: x0=40, a plot width of 320 and the cursor at x=200 on the xy chart give u =
            // 160/320*10/10 = 0.5.
            double u=(double)(xpos-x0)/(w1-x0-dx)*nx/ 10., v=(double)(y0-ypos)/(y0-dy)*ny/ 10.;
            if (param1 == 0) xyz2rgb(u,v,1.-u-v);
            else uv2rgb(u,v);
            g1.setColor(Color.BLUE);
            g1.drawString("x/u: "+df3.format(u),x0+(w1-x0-dx)*8/10,dy+(y0-dy)*2/20);
            g1.drawString("y/v: "+df3.format(v),x0+(w1-x0-dx)*8/10,dy+(y0-dy)*3/20);
            g1.drawString("r : "+df3.format(R),x0+(w1-x0-dx)*8/10,dy+(y0-dy)*5/20);
            g1.drawString("g : "+df3.format(G),x0+(w1-x0-dx)*8/10,dy+(y0-dy)*6/20);
            g1.drawString("b : "+df3.format(B),x0+(w1-x0-dx)*8/10,dy+(y0-dy)*7/20);
        }
    }

    public void setBF1(JLabel lb) {
        lb.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
        lb.setForeground(Color.BLUE);
    }

    /**
     * k 0 leaves just the first header line. Otherwise one row per ellipse comes from dataE, with
     * the angle folded below 180, the area in scientific form and its ratio to areaMax, and a last
     * line with min over max.
     */
    public void setEllData(int k) {
        ta2h.setText(" No.  中心色度   長半径  短半径  傾き       面 積\n");
        ta2.setText("");
        if (k == 0) return;
        if (param1 == 0) ta2h.append("  n    x     y     a       b      θ     area    max=1");
        else ta2h.append("  n    u     v     a       b      θ     area    max=1");
        double x0,y0,a0,b0,t0;
        for (int i=0; i < 25; i++) {
            x0=dataE[i][0]; y0=dataE[i][1];
            a0=dataE[i][2]; b0=dataE[i][3]; t0=dataE[i][4];
            if (t0 >= 180.) t0-=180.;
            if (i < 9) ta2.append("  "+(i+1));
            else ta2.append(" "+(i+1));
            ta2.append(" "+df3.format(x0)+df3.format(y0)+df5.format(a0)+df5.format(b0));
            String str=df1.format(t0);
            // df1 ends in a space, so "5.0 " (length 4) gets two spaces, "62.5 " one and "105.0 "
            // none, lining the angles up.
            if (str.length() < 5) str="  "+str;
            else if (str.length() < 6) str=" "+str;
            ta2.append(str+" "+dfE.format(areaE[i])+" "+df3.format(areaE[i]/areaMax)+"\n");
        }
        ta2.append("                                           min = "+df3.format(areaMin/areaMax)+"\n");
        if (param1 > 0) ta2.append("（注）a、b、θ、area は概算値");
        ta2.setCaretPosition(0);
    }

    /**
     * 0 loads fixed sRGB columns, 1 keeps the current ones, and any other value copies the columns
     * of mat1. Every call marks the xyz2rgb inverse and the cached image stale, so the next paint
     * recolours.
     */
    public void setRGBModel() {
        if (RGBModel == 0) { // sRGB
             XR=.412; YR=.213; ZR=.019; XG=.358; YG=.715; ZG=.119; XB=.18; YB=.072; ZB=.950; 
        }
        else if (RGBModel != 1) {
            XR=mat1[0][0]; YR=mat1[1][0]; ZR=mat1[2][0];
            XG=mat1[0][1]; YG=mat1[1][1]; ZG=mat1[2][1];
            XB=mat1[0][2]; YB=mat1[1][2]; ZB=mat1[2][2];
        }
        flagXYZ=0; w1b=0;
    }

    /**
     * Six presets, rows red, green, blue, white, in the order of itemN. They are transposed into
     * xy[coordinate][colour] and echoed into the fields, with z derived.
     */
    public void setRGBW() {
        double ts[][]={{0.640,0.330},{0.300,0.60},{0.150,0.06},{0.3127,.329}};
        double tc[][]={{0.640,0.330},{0.300,0.60},{0.150,0.06},{0.3101,.3162}};
        double td[][]={{0.640,0.330},{0.300,0.60},{0.150,0.06},{0.3633,0.33}};
        double tt[][]={{0.7347,0.2653},{0.2738,0.7174},{0.1666,0.0089},{0.3333,0.3333}};
        double ta[][]={{0.640,0.340},{0.21,0.71},{0.150,0.06},{0.3127,0.329}};
        double tn[][]={{0.67,.33},{0.21,0.71},{0.14,0.08},{0.31,0.316}};
        for (int i=0; i < 2; i++) for (int j=0; j < 4; j++) {
            // getSelectedIndex is 0-based, so +1 lines up with cases 1 to 6.
            switch (cbN.getSelectedIndex()+1) {
            case 1: xy[i][j]=ts[j][i]; break;
            case 2: xy[i][j]=tc[j][i]; break;
            case 3: xy[i][j]=td[j][i]; break;
            case 4: xy[i][j]=tt[j][i]; break;
            case 5: xy[i][j]=ta[j][i]; break;
            case 6: xy[i][j]=tn[j][i]; break;
            }
        }
        for (int i=0; i < 4; i++) { 
            for (int j=0; j < 2; j++) tfN[j][i].setText(""+xy[j][i]);
            xy[2][i]=1.-xy[0][i]-xy[1][i];
        }
    }

    /**
     * Pads one-digit numbers to two characters: 5 gives " 5", 12 gives "12".
     */
    public String str2(int k) {
        if (k < 10) return " "+k;
        else return ""+k;
    }

    /**
     * Result lands in the R, G, B fields, like xyz2rgb.
     */
    public void uv2rgb(double u,double v) {
        double[] xy0=uv2xy(u,v);
        xyz2rgb(xy0[0],xy0[1],1.-xy0[0]-xy0[1]);
    }

// 座標値をu,vからx,yに変換する（射影変換）
// x=(a1*u+a2*v+a3)/(c1*u+c2*v+c3), y=(b1*u+b2*v+b3)/(c1*u+c2*v+c3)
    public double[]  uv2xy(double u,double v) {
        // Chart 0 is the identity. Chart 4 uses iabc0, the adjugate of the forward coefficients
        // from MyDialogC; projective coordinates are homogeneous, so the missing determinant
        // factor cancels in the division. Example: uv (0.1978, 0.3122) gives s = 1.898 and xy
        // (0.3126, 0.3290).
        double a1=1,a2=0,a3=0,b1=0,b2=1,b3=0,c1=0,c2=0,c3=1;
        double[] xy=new double[2];
        switch (param1) {
            case 1: a1=3; a2=0; b1=0; b2=2; c1=2; c2=-8; c3=4; break;
            case 2: a1=9; a2=0; b1=0; b2=4; c1=6; c2=-16; c3=12; break;
            case 3: // Judd
                a1=2.8714; a2=-0.6951; b1=0; b2=2.0337;
                c1=1.8578; c2=-8.8395; c3=5.5213; break;
            case 4: // 任意色度図
                a1=iabc0[0]; a2=iabc0[1]; a3=iabc0[2];
                b1=iabc0[3]; b2=iabc0[4]; b3=iabc0[5];
                c1=iabc0[6]; c2=iabc0[7]; c3=iabc0[8];
                break;
            default: break;
        }
        double s=c1*u+c2*v+c3;
        xy[0]=(a1*u+a2*v+a3)/s; xy[1]=(b1*u+b2*v+b3)/s;
        return  xy;
    }

// 座標値をx,yからu,vに変換する（射影変換）
// u=(a1*x+a2*y+a3)/(c1*x+c2*y+c3), v=(b1*x+b2*y+b3)/(c1*x+c2*y+c3)
    public double[]  xy2uv(double x,double y) {
        // Charts 1 and 2 share the formula except b2: 6 for v and 9 for v', so v' is 1.5 times v.
        // Example: D65 xy (0.3127, 0.3290) gives s = 6.3226 and uv (0.1978, 0.3122).
        double a1=1,a2=0,a3=0,b1=0,b2=1,b3=0,c1=0,c2=0,c3=1;
        double[] uv=new double[2];
        switch (param1) {
            case 1:
            case 2:
                a1=4; a2=0; b1=0; b2=6; c1=-2; c2=12; c3=3;
                if (param1 == 2) b2=9;
                break;
            case 3: // Judd
                a1=5.5932; a2=1.9116; b1=0; b2=7.8972;
                c1=-1.882; c2=12; c3=2.9088; break;
            case 4: // 任意色度図
                a1=abc0[0]; a2=abc0[1]; a3=abc0[2];
                b1=abc0[3]; b2=abc0[4]; b3=abc0[5];
                c1=abc0[6]; c2=abc0[7]; c3=abc0[8];
                break;
            default: break;
        }
        double s=c1*x+c2*y+c3;
        uv[0]=(a1*x+a2*y+a3)/s; uv[1]=(b1*x+b2*y+b3)/s;
        return  uv;
    }

// 変換行列　計算
    public void xyz2rgb(double x,double y,double z) {
        // The inverse of the primary matrix is rebuilt from explicit cofactors only when flagXYZ
        // is 0. The inputs are chromaticities summing to 1, not absolute XYZ, so only the ratios
        // between channels matter.
        if (flagXYZ == 0) {
            double s=XR*YG*ZB-XG*YR*ZB-XR*YB*ZG+XB*YR*ZG+XG*YB*ZR-XB*YG*ZR;
            RX=(YG*ZB-YB*ZG)/s; RY=(-XG*ZB+XB*ZG)/s; RZ=(XG*YB-XB*YG)/s;
            GX=(YB*ZR-YR*ZB)/s; GY=(-XB*ZR+XR*ZB)/s; GZ=(XB*YR-XR*YB)/s;
            BX=(YR*ZG-YG*ZR)/s; BY=(-XR*ZG+XG*ZR)/s; BZ=(XR*YG-XG*YR)/s;
            flagXYZ=1;
        }
        R=RX*x+RY*y+RZ*z; G=GX*x+GY*y+GZ*z; B=BX*x+BY*y+BZ*z;
        // Clipping first sends out-of-gamut negative channels to 0 before scaling.
        if (R < 0.) R=0.0; if (G < 0.) G=0.0; if (B < 0.) B=0.0;
        if (R > 1.) R=1.0; if (G > 1.) G=1.0; if (B > 1.) B=1.0;
        if (rgbMode == 0) return;
        // Unless rgbMode is 0, the largest channel is scaled to yVal/100: R=0.5, G=0.25, B=0 with
        // yVal 50 gives 0.5, 0.25, 0. All-zero input has s = 0 and is left black.
        double s=Math.max(R,G); s=Math.max(s,B);
// 明度Yを可変にしている
        double yy=yVal/ 100.;
        if (s > 0) { 
            R=R/s*yy; 
            G=G/s*yy; 
            B=B/s*yy; 
        }
    }

/**
 * Inner class using the applet's jfr, pf, strC, setBF1 and the shared abc0/iabc0 arrays. Modal:
 * the constructor blocks in setVisible until dispose. The grid has a row of coefficient names, a
 * row of xy-to-uv fields with a preset combo, and a row of computed inverse labels with the Set
 * button.
 */
class MyDialogC extends JDialog {
    JLabel  labc=new JLabel("標準選択",JLabel.CENTER), 
            labxu=new JLabel("xy －> uv",JLabel.CENTER), 
            labux=new JLabel("uv －> xy",JLabel.CENTER), 
            lab[]=new JLabel[9], labi[]=new JLabel[9];
    JComboBox cbc=new JComboBox();
    JTextField tf[]=new JTextField[9];
    JButton btnE=new JButton("設定");
    double[]    abc=new double[9], iabc=new double[9];
    String[]str0={"a1", "a2", "a3", "b1", "b2", "b3", "c1","c2", "c3"};

    public MyDialogC() {
        super(jfr,"任意色度図 変換係数入力",true);
        setSize(750,120);
        setLocationRelativeTo(pf);
        setLayout(new GridLayout(3,11));
        add(new JLabel());
        for (int i=0; i < 9; i++) {
            lab[i]=new JLabel(str0[i],JLabel.CENTER);
            add(lab[i]);
        }
        add(labc);
        labc.setOpaque(true); 
        labc.setBackground(new Color(0xFFFFAA));
        add(labxu);
        for (int i=0; i < 9; i++) {
            // Fields start from the coefficients in use now, so reopening shows the current chart.
            tf[i]=new JTextField(""+abc0[i]);
            add(tf[i]);
        }
        cbc.addItem("-");
        // Item 0 is a placeholder; items 1 to 3 match rows 0 to 2 of the preset table in setABC.
        for (int i=1; i < 4; i++) cbc.addItem(strC[i]+"色度図");
        add(cbc);
        add(labux);
        for (int i=0; i < 9; i++) {
            labi[i]=new JLabel();
            setBF1(labi[i]);
            add(labi[i]);
        }
        add(btnE);
// 選択ボタン　設定完了
        ActionListener evC= new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Mode 2 commits the coefficients into abc0 and iabc0.
                setABC(2); dispose();
            }
        };
        btnE.addActionListener(evC);
// コンボボックス　選択「標準」リスナ
        ItemListener cbcL= new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) return;
                // After filling the fields setABC resets the combo to item 0, so the same preset
                // can be picked again and fire once more.
                setABC(0); 
            }
        };
        cbc.addItemListener(cbcL); 
        // Mode 1 only previews the inverse of the starting values in the lower row.
        setABC(1);
        setVisible(true);
    }

    /**
     * k 0 loads a preset, 1 reads the fields for preview, 2 reads them and commits. iabc receives
     * the adjugate of the 3x3 matrix with rows (a1,a2,a3), (b1,b2,b3), (c1,c2,c3).
     */
    public void setABC(int k) {
        double a1,a2,a3,b1,b2,b3,c1,c2,c3;
        if (k == 0) { //標準色度図選択した場合
            int j0=cbc.getSelectedIndex();
            if (j0 == 0) return ;
            double[][]  abc1={ // 標準色度図の変換係数
                    { 4 , 0 , 0 , 0 , 6, 0 , -2.0 , 12.0 , 3. } , 
                    { 4 , 0 , 0 , 0 , 9, 0 , -2.0 , 12.0 , 3. } , 
                    { 5.5932,1.9116,0 , 0,7.8972  , 0 , -1.8820 , 12.0, 2.9088 } };
            for (int i =0; i < 9; i++) {
                abc[i]=abc1[j0-1][i];
                tf[i].setText(""+abc[i]);
            }
        } else { //数値入力ボックスから取り込み
            for (int i=0; i < 9; i++) {
                try {
                    abc[i]=Double.parseDouble(tf[i].getText());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(pf, str0[i]+":　"+tf[i].getText(), "error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }
        // The denominator must be positive at the four corners of the unit square. It is linear,
        // so it is then positive over the whole 0..1 range and never divides by zero there. If the
        // check or a parse above fails nothing is committed, but the dialog still closes.
        if (abc[6]*0.0+abc[7]*0.0+abc[8] <= 0.0 || 
            abc[6]*1.0+abc[7]*0.0+abc[8] <= 0.0 ||
            abc[6]*1.0+abc[7]*1.0+abc[8] <= 0.0 ||
            abc[6]*0.0+abc[7]*1.0+abc[8] <= 0.0 ) {
            JOptionPane.showMessageDialog(pf, "c1x + c2y + c3 <= 0", "error", JOptionPane.ERROR_MESSAGE);
            return;        
        }
        a1=abc[0]; a2=abc[1]; a3=abc[2]; b1=abc[3]; b2=abc[4]; b3=abc[5]; c1=abc[6]; c2=abc[7]; c3=abc[8];
        // For the uv preset (4,0,0, 0,6,0, -2,12,3) this yields 18,0,0, 0,12,0, 12,-48,24, the
        // initial iabc0, which is 6 times the uv case in uv2xy.
        iabc[0]= b2*c3-b3*c2; iabc[1]=-a2*c3+a3*c2; iabc[2]= a2*b3-a3*b2;
        iabc[3]=-b1*c3+b3*c1; iabc[4]= a1*c3-a3*c1; iabc[5]=-a1*b3+a3*b1;
        iabc[6]= b1*c2-b2*c1; iabc[7]=-a1*c2+a2*c1; iabc[8]= a1*b2-a2*b1;
        for (int i =0; i < 9; i++) {
            // Modes 0 and 1 only show the result; mode 2 copies both sets into the shared arrays
            // used by xy2uv and uv2xy.
            if (k < 2) labi[i].setText(""+iabc[i]);
            else { 
                abc0[i]=abc[i];
                iabc0[i]=iabc[i];
            }
        }
        if (k == 0) cbc.setSelectedIndex(0);
    }

}

/**
 * Modal menu whose boxes start from the applet's mEll, mGrd, mTri and mExt. The extrapolation box
 * is shown only from param0 13, but its state is written back in every case.
 */
class MyDialogE extends JDialog {
// チェックボックスの配列
    JCheckBox chkEll=new JCheckBox("ﾏｸｱﾀﾞﾑ楕円表示",mEll == 1), 
                chkGrd=new JCheckBox("等間隔補間表示",mGrd == 1), 
                chkTri=new JCheckBox("領域分割図表示",mTri == 1),
                chkExt=new JCheckBox("外挿許可",mExt == 1);
    JLabel  labGrd=new JLabel("補間間隔：",JLabel.CENTER);
    JTextField tfGrd=new JTextField(""+delta);
    JButton btnE=new JButton("設定終了");

    public MyDialogE() {
        super(jfr,"マクアダム楕円の補間メニュー",true);
        setSize( 280, 200);
        setLocationRelativeTo(pf);
        setLayout(new GridLayout(6,2));
        add(chkEll); add(new JLabel());
        add(chkGrd); add(new JLabel());
        add(labGrd); add(tfGrd);
        add(chkTri); add(new JLabel());
        if (param0 >= 13) {
            add(chkExt); add(new JLabel());
        }
        add(new JLabel());
        add(btnE);
// 選択ボタン　設定完了
        ActionListener evC= new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Set before the step is checked; with mEll off, paint1Ell then hides the
                // tabulated ellipses.
                mInt=1;
                if (chkEll.isSelected()) mEll=1;
                else mEll=0;
                if (chkGrd.isSelected()) mGrd=1;
                else mGrd=0;
                if (chkTri.isSelected()) mTri=1;
                else mTri=0;
                if (chkExt.isSelected()) mExt=1;
                else mExt=0;                
                // A non-numeric step throws here and the dialog stays open. A step of 0 or below
                // would make the grid loops in paint1Ell_int0 never end, so it is refused.
                double d=Double.parseDouble(tfGrd.getText());
                if (d <= 0) { JOptionPane.showMessageDialog(pf, labGrd.getText()+tfGrd.getText(), "error", JOptionPane.ERROR_MESSAGE); return; }
                delta=d; dispose();
            }
        };
        btnE.addActionListener(evC);
        setVisible(true);
    }
}


}
