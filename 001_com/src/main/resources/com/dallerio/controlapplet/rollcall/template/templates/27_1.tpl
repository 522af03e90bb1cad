# Resident template shipped with the program.
# TemplateCacher copies every *.tpl of this folder to the "templates" folder under the client
# home, named <unit id>_<command set>.tpl like the page headers below (unit 27, command set 1);
# there it is used in place of any cached or downloaded template of that id and command set.
#
# [id:cmdSet:userMask:page] starts a page; its first line is Size=x,y,width,height.
# Control=name,command,value,type,x,y,width,height  (command -1: none; sizes in dialog units:
# 1 unit = 2.5 pixels across, 1/8 of the font height down)
# Types: -100 page list (here it only names the page), -28 title, -18 display text left,
# -13 display text, -17 button, -16 send button, -14 preset, -12 edit box, -11 check box,
# -10 list box, -9 horizontal scroll bar, -7 combo box, -1 group box, 48 radio button.

[Version]
Version=1.0

[27:1:15:0]
Size=0,0,240,200
Control=Demo,-1,0,-100,0,0,0,0
Control=Demo Template,-1,0,-28,4,4,232,10
Control=Gain,-1,0,-1,4,18,232,34
Control=Gain,100,0,-13,10,32,40,12
Control=Gain,100,0,-9,54,32,140,12
Control=P,100,0,-14,200,32,16,12
Control=Label,-1,0,-1,4,58,232,34
Control=Label,101,0,-12,10,72,180,11
Control=S,101,0,-16,200,71,16,12
Control=Enable,102,0,-11,4,100,60,11
Control=Mode,-1,0,-1,4,116,114,76
Control=Mode,103,0,-7,10,130,100,13
Control=Off,103,0,48,10,150,32,11
Control=Auto,103,1,48,44,150,32,11
Control=On,103,2,48,78,150,32,11
Control=Mode,103,0,-18,10,170,100,11
Control=Input,-1,0,-1,122,116,114,76
Control=Input,104,0,-10,128,130,100,32
Control=SDI 1,104,0,-17,128,168,30,14
Control=SDI 2,104,1,-17,160,168,30,14
Control=Test,104,2,-17,192,168,30,14
