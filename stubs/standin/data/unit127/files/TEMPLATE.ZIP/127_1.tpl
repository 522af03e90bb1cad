# Template of the stand-in's unit 127 (command set 1), zipped by the stand-in into \TEMPLATE.ZIP.
# The format is described in standalone/files/app/TEMPLATE.ZIP/27_3.tpl.

[Version]
Version=1.0

[127:1:15:0]
Size=0,0,300,60
SaveSet=100
Control=Unit 127,-1,0,-28,4,4,292,10
Control=Level,-1,0,-1,4,18,292,34
Control=Level,100,0,-13,10,32,40,12
Control=Level,100,0,-9,54,32,200,12
Control=P,100,0,-14,258,32,16,12
