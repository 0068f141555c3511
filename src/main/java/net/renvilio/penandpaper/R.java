package net.renvilio.penandpaper;

public final class R {
    public static final class attr {
        public static final int cropImageStyle=0x7f010000;
        public static final int showDialogTitle=0x7f010001;
        public static final int showSelectedColorInList=0x7f010002;
        public static final int alphaChannelVisible=0x7f010003;
        public static final int alphaChannelText=0x7f010004;
        public static final int colorPickerSliderColor=0x7f010005;
        public static final int colorPickerBorderColor=0x7f010006;
        public static final int highlightColor=0x7f010007;
        public static final int showCircle=0x7f010009;
        public static final int showHandles=0x7f01000a;
        public static final int showThirds=0x7f010008;
        public static final int debugDraw=0x7f01000e;
        public static final int orientation=0x7f01000d;
        public static final int verticalSpacing=0x7f01000c;
        public static final int horizontalSpacing=0x7f01000b;
        public static final int layout_horizontalSpacing=0x7f010010;
        public static final int layout_newLine=0x7f01000f;
        public static final int layout_verticalSpacing=0x7f010011;
    }
    public static final class color {
        public static final int crop__button_bar=0x7f070001;
        public static final int crop__button_text=0x7f070002;
        public static final int crop__selector_focused=0x7f070003;
        public static final int crop__selector_pressed=0x7f070000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050001;
        public static final int activity_vertical_margin=0x7f050002;
        public static final int crop__bar_height=0x7f050000;
    }
    public static final class drawable {
        public static final int action_bar=0x7f020000;
        public static final int antiqued_paper_template=0x7f020001;
        public static final int antiqued_paper_template_scaled=0x7f020002;
        public static final int brush_marker=0x7f020003;
        public static final int brush_marker2=0x7f020004;
        public static final int brush_marker3=0x7f020005;
        public static final int color_picker_icon=0x7f020006;
        public static final int crop__divider=0x7f020007;
        public static final int crop__ic_cancel=0x7f020008;
        public static final int crop__ic_done=0x7f020009;
        public static final int crop__selectable_background=0x7f02000a;
        public static final int crop__texture=0x7f02000b;
        public static final int crop__tile=0x7f02000c;
        public static final int elephant_paper_template=0x7f02000d;
        public static final int elephant_paper_template_scaled=0x7f02000e;
        public static final int ic_launcher=0x7f02000f;
        public static final int icon_new_page=0x7f020010;
        public static final int icon_redo2=0x7f020011;
        public static final int icon_undo2=0x7f020012;
        public static final int ivory_paper_template=0x7f020013;
        public static final int ivory_paper_template_scaled=0x7f020014;
        public static final int lined_paper_template=0x7f020015;
        public static final int lined_paper_template_scaled=0x7f020016;
        public static final int lined_paper_template_thick=0x7f020017;
        public static final int lined_paper_template_thick_yellow=0x7f020018;
        public static final int lined_paper_template_thick_yellow_scaled=0x7f020019;
        public static final int new_page_icon=0x7f02001a;
        public static final int new_page_icon2=0x7f02001b;
        public static final int new_page_icon3=0x7f02001c;
        public static final int pens_calli=0x7f02001d;
        public static final int pens_calli_big=0x7f02001e;
        public static final int pens_eraser=0x7f02001f;
        public static final int pens_eraser_big=0x7f020020;
        public static final int pens_marker=0x7f020021;
        public static final int pens_marker2=0x7f020022;
        public static final int pens_marker2_big=0x7f020023;
        public static final int pens_marker3=0x7f020024;
        public static final int pens_marker3_big=0x7f020025;
        public static final int pens_marker_big=0x7f020026;
        public static final int pens_nib=0x7f020027;
        public static final int pens_nib_big=0x7f020028;
        public static final int pens_pen=0x7f020029;
        public static final int pens_pen_big=0x7f02002a;
        public static final int squared_paper_template=0x7f02002b;
        public static final int squared_paper_template_scaled=0x7f02002c;
    }
    public static final class id {
        public static final int action_about=0x7f080030;
        public static final int action_color=0x7f080027;
        public static final int action_export=0x7f08002b;
        public static final int action_new_page=0x7f080029;
        public static final int action_paper=0x7f080028;
        public static final int action_pen=0x7f080026;
        public static final int action_redo=0x7f080025;
        public static final int action_share=0x7f08002a;
        public static final int action_undo=0x7f080024;
        public static final int always=0x7f080005;
        public static final int btn_cancel=0x7f08000d;
        public static final int btn_done=0x7f08000e;
        public static final int button1=0x7f08001a;
        public static final int changing=0x7f080006;
        public static final int color_panel_new=0x7f080000;
        public static final int color_panel_old=0x7f080001;
        public static final int color_picker_view=0x7f080002;
        public static final int container=0x7f08000a;
        public static final int crop_image=0x7f08000c;
        public static final int dialog_color_picker_extra_layout_landscape=0x7f080003;
        public static final int done_cancel_bar=0x7f08000b;
        public static final int flowLayout=0x7f080010;
        public static final int horizontal=0x7f080008;
        public static final int never=0x7f080007;
        public static final int page_delete=0x7f08002d;
        public static final int page_export=0x7f08002f;
        public static final int page_open=0x7f08002c;
        public static final int page_share=0x7f08002e;
        public static final int paperShowerButton1=0x7f080011;
        public static final int paperShowerButton2=0x7f080012;
        public static final int paperShowerButton3=0x7f080013;
        public static final int paperShowerButton4=0x7f080014;
        public static final int paperShowerButton5=0x7f080015;
        public static final int paperShowerButton6=0x7f080016;
        public static final int paperShowerButton7=0x7f080017;
        public static final int paperShowerButton8=0x7f080018;
        public static final int paperShowerButton9=0x7f080019;
        public static final int penShowerTextView=0x7f080022;
        public static final int penWidthSeekBar=0x7f080023;
        public static final int pens_calli_button=0x7f08001f;
        public static final int pens_eraser_button=0x7f08001e;
        public static final int pens_marker2_button=0x7f080020;
        public static final int pens_marker3_button=0x7f080021;
        public static final int pens_marker_button=0x7f08001d;
        public static final int pens_nib_button=0x7f08001c;
        public static final int pens_pen_button=0x7f08001b;
        public static final int preference_preview_color_panel=0x7f080004;
        public static final int scrollView1=0x7f08000f;
        public static final int vertical=0x7f080009;
    }
    public static final class layout {
        public static final int activity_pages=0x7f030000;
        public static final int crop__activity_crop=0x7f030001;
        public static final int crop__layout_done_cancel=0x7f030002;
        public static final int dialog_color_picker=0x7f030003;
        public static final int fragment_main=0x7f030004;
        public static final int fragment_pages=0x7f030005;
        public static final int overview=0x7f030006;
        public static final int paper_picker=0x7f030007;
        public static final int pen_picker=0x7f030008;
        public static final int preference_preview_layout=0x7f030009;
    }
    public static final class menu {
        public static final int main=0x7f090000;
        public static final int page_popoup=0x7f090001;
        public static final int pages=0x7f090002;
    }
    public static final class string {
        public static final int about=0x7f040005;
        public static final int about_text=0x7f040006;
        public static final int app_name=0x7f040007;
        public static final int crop__cancel=0x7f040000;
        public static final int crop__done=0x7f040001;
        public static final int crop__pick_error=0x7f040002;
        public static final int crop__saving=0x7f040003;
        public static final int crop__wait=0x7f040004;
        public static final int delete=0x7f040008;
        public static final int export=0x7f040009;
        public static final int may_i_log=0x7f04000a;
        public static final int new_page=0x7f04000b;
        public static final int open=0x7f04000c;
        public static final int settings=0x7f04000d;
        public static final int share=0x7f04000e;
        public static final int title_activity_main=0x7f04000f;
        public static final int title_activity_pages=0x7f040010;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060001;
        public static final int AppTheme=0x7f060002;
        public static final int Crop=0x7f060003;
        public static final int Crop_ActionButton=0x7f060004;
        public static final int Crop_ActionButtonText=0x7f060005;
        public static final int Crop_ActionButtonText_Cancel=0x7f060006;
        public static final int Crop_ActionButtonText_Done=0x7f060007;
        public static final int Crop_DoneCancelBar=0x7f060008;
        public static final int dialog_color_pciker_view_portrait=0x7f060000;
    }
    public static final class styleable {
        public static final int[] ColorPickerPreference = {
            0x7f010001, 0x7f010002
        };
        public static final int ColorPickerPreference_showDialogTitle = 0;
        public static final int ColorPickerPreference_showSelectedColorInList = 1;
        public static final int[] ColorPickerView = {
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int ColorPickerView_alphaChannelVisible = 0;
        public static final int ColorPickerView_alphaChannelText = 1;
        public static final int ColorPickerView_colorPickerSliderColor = 2;
        public static final int ColorPickerView_colorPickerBorderColor = 3;
        public static final int[] CropImageView = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a
        };
        public static final int CropImageView_highlightColor = 0;
        public static final int CropImageView_showThirds = 1;
        public static final int CropImageView_showCircle = 2;
        public static final int CropImageView_showHandles = 3;
        public static final int[] FlowLayout = {
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e
        };
        public static final int FlowLayout_horizontalSpacing = 0;
        public static final int FlowLayout_verticalSpacing = 1;
        public static final int FlowLayout_orientation = 2;
        public static final int FlowLayout_debugDraw = 3;
        public static final int[] FlowLayout_LayoutParams = {
            0x7f01000f, 0x7f010010, 0x7f010011
        };
        public static final int FlowLayout_LayoutParams_layout_newLine = 0;
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;
    };
}
