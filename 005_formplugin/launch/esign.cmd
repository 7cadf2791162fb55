# Screens of part 005: the corporate seal list and the seal authorisation.
load screens-data.json
# the seal management page: provider FDD, application APP01, corporate LE01
open hrcs_esignsealmgr
set esignsp 101
set curappnumber APP01
set curcorpnumber LE01
# --- ESignCOSealListPlugin: only the provider's seals of the chosen corporate; authorisations counted
open hrcs_esigncoseallist child=true
# a harmless mistake: pending, rejected and disabled seals cannot be authorised
select 0 1 2
do barsealauth
# the seal number opens the seal
click billlistap '3 number'
close
close
# --- ESignSeaAuthEdit: seals of two corporates cannot be authorised together
open hrcs_esignsealauth spId:=101 corporateNumber=LE01 appNumber=APP01 sealIds:=[134,135]
do save
close
# a harmless mistake: the official seal is already authorised until 2099
open hrcs_esignsealauth spId:=101 corporateNumber=LE01 appNumber=APP01 sealIds:=[134]
do save
close
