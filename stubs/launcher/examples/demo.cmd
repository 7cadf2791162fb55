# Launcher example: two entities, demo_employee.dept refers to demo_dept.
# Run from the repository root:  ./launch stubs/launcher/examples/demo.cmd
load demo-data.json
# employees of the Payroll department, through the reference (a dotted path)
query demo_employee number,name,dept.number dept.name = 'Payroll'
# employees whose department is enabled and whose number is not D02
query demo_employee number,name,dept.name dept.enable = '1' and dept.number <> 'D02'
# through an entry's rows
query demo_employee number,name skills.skill = 'interview'
# a list form over the employees, then one employee's edit form
open demo_employee_list
select 0 2
show
close
open demo_employee pkid=2001
set name Anne
set level 5 1
show
do save
close
query demo_employee number,name,skills.skill,skills.level id = 2001
# an entity operation from the list form: delete the selected row
open demo_employee_list
select 3
do delete
op demo_employee delete 2003
query demo_employee number,name
