# Template of the stand-in's long-string unit (id 310, command set 2): one page with each of its
# controls once. The stand-in zips this folder into \TEMPLATE.ZIP (its working folder is the root).
#
# Control=name,command,value,type,x,y,width,height (sizes in dialog units; see ../../../standalone)

[Version]
Version=1.0

[310:2:15:0]
Size=0,0,300,120
Control=Main=15^200,-1,0,-100,4,4,60,30
Control=Long-String Unit,-1,0,-28,70,4,226,10
Control=Output level,-1,0,-1,70,18,226,34
Control=Output level,200,0,-9,76,32,170,12
Control=Description,-1,0,-1,70,56,226,34
Control=Description,201,0,-12,76,70,170,11
Control=S,201,0,-16,254,69,16,12
Control=Bypass,210,0,-11,70,96,100,11
Control=Input,211,0,-7,180,95,98,13
